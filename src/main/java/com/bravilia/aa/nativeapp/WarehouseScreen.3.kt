package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

private val pickingOrange = Color(0xFFEF861C)
private val pickingGreen = Color(0xFF22B866)

// Card with the store title, open/done counts, completion percentage and a progress bar.
@Composable
private fun WarehouseSummary(store: String?, total: Int, done: Int, palette: TaskPalette) {
    val remaining = total - done
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp)
            .background(
                Brush.horizontalGradient(
                    if (palette.dark) listOf(Color(0xFF34291F), Color(0xFF282825))
                    else listOf(Color(0xFFFFF1E2), Color(0xFFFFFBF5))
                ),
                RoundedCornerShape(22.dp)
            )
            .border(1.dp, pickingOrange.copy(alpha = 0.2f), RoundedCornerShape(22.dp))
            .padding(19.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(50.dp)
                    .background(pickingOrange, RoundedCornerShape(15.dp)),
                contentAlignment = Alignment.Center
            ) {
                ReportGlyph('\uF61C', Color.White, 26)
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // A null store shows the general overview title instead.
                Text(
                    store ?: stringResource(R.string.picking_overview),
                    color = palette.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                // stringResource is composable, so the label is read here; it can't be called
                // inside the non-composable semantics lambda below.
                val selectStoreLabel = stringResource(R.string.select_store)
                Text(
                    stringResource(if (store == null) R.string.picking_select_store_hint else R.string.picking_store_hint),
                    modifier = Modifier.semantics {
                        // Only when no store is chosen do screen readers get the select-store
                        // label; otherwise the hint text itself is announced.
                        if (store == null) contentDescription = selectStoreLabel
                    },
                    color = palette.muted,
                    fontSize = 13.sp
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            WarehouseStat(remaining, R.string.picking_open_short, pickingOrange, palette)
            WarehouseStat(done, R.string.picking_done_short, pickingGreen, palette)
            if (total > 0) {
                // Computed in Double so integer division doesn't truncate. For example, 2 of 3
                // done gives 66.67, which rounds to 67%. The total > 0 guard keeps this from
                // dividing by zero.
                val percent = (done * 100.0 / total).roundToInt()
                Text(
                    "$percent%",
                    color = if (done == total) pickingGreen else palette.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // The bar is skipped for an empty list, so the fill fraction below is never 0/0.
        if (total > 0) {
            Spacer(Modifier.height(10.dp))
            // The clip on the track also rounds the green fill drawn inside it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(pickingOrange.copy(alpha = 0.12f))
            ) {
                // The fill width is the done share of the track, e.g. 3 of 4 done fills 0.75 of
                // it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(done.toFloat() / total)
                        .height(5.dp)
                        .background(pickingGreen)
                )
            }
        }
    }
}
