package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val pickingOrange = Color(0xFFEF861C)
private val pickingGreen = Color(0xFF22B866)

internal fun warehouseCardSurface(palette: TaskPalette): Modifier {
    val shape = RoundedCornerShape(20.dp)
    // The shadow is drawn before clip so it falls outside the rounded shape instead of being cut
    // off. Clip comes before background so the fill takes the 20dp corners.
    return Modifier.dropShadow(
        shape = shape,
        shadow = Shadow(
            radius = 12.dp,
            color = Color.Black.copy(alpha = 0.035f),
            offset = DpOffset(0.dp, 4.dp),
        ),
    )
        .clip(shape)
        .background(if (palette.dark) Color(0xFF242426) else Color.White)
        .border(1.dp, palette.muted.copy(alpha = 0.10f), shape)
}

@Composable
internal fun WarehouseStoreCard(store: PickingStore, total: Int, open: Int, palette: TaskPalette, select: () -> Unit) {
    // Orange while any item is open, green otherwise, including when total is 0. The same color is
    // used for the glyph and the open count.
    val color = if (open > 0) pickingOrange else pickingGreen
    // Clickable comes before padding, so the whole card, padding included, responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(warehouseCardSurface(palette))
            .clickable(role = Role.Button, onClick = select)
            .padding(19.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ReportGlyph('\uf8b5', color, size = 25)
        // Weight 1f takes the leftover width, which pushes the count and trailing glyph to the end
        // of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(store.title, color = palette.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(
                stringResource(
                    when {
                        // An empty store also has open == 0, so total must be checked first;
                        // otherwise it would read as complete.
                        total == 0 -> R.string.picking_empty
                        open == 0 -> R.string.picking_store_complete
                        else -> R.string.picking_store_pending
                    }
                ),
                color = palette.muted, fontSize = 13.sp
            )
        }
        Text(open.toString(), color = color, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        ReportGlyph('\uf3d3', palette.muted, size = 16)
    }
}

@Composable
private fun WarehouseEmpty(@StringRes label: Int, icon: Char, palette: TaskPalette, @StringRes hint: Int? = null) =
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ReportGlyph(icon, pickingGreen, size = 45)
        Spacer(Modifier.height(14.dp))
        Text(
            stringResource(label), color = palette.ink, fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold, textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
        // The spacer only appears with the hint, so a label-only state has no trailing gap.
        if (hint != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(hint), color = palette.muted, fontSize = 14.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )
        }
    }
