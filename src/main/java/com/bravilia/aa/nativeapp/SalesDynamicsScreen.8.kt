package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val dynamicsMint = Color(0xFF19B68B)

// Content of the comparison panel: a value column per row, then one bar per row scaled to the
// larger of the before and after values.
@Composable
private fun ColumnScope.DynamicsComparisonContent(summary: SalesDynamicsSummary, rows: List<Pair<String, Number>>, palette: DynamicsPalette, colors: List<Color>) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        rows.forEachIndexed { index, (label, value) ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(label, color = palette.muted, fontSize = 13.sp)
                // colors is indexed by row position, so it needs at least as many entries as rows.
                // The dash appears only here; the bar rows below still print the number.
                Text(if (summary.effects.isEmpty()) "—" else dynamicsQty(value), color = colors[index], fontSize = 32.sp, fontWeight = FontWeight.Bold)
                Text(if (index == 0) "ед. до проверки" else "ед. после проверки", color = palette.muted, fontSize = 11.sp)
            }
            // The glyph follows only the first column, so it separates the first and second
            // values.
            if (index == 0) ReportGlyph('\uF50A', palette.muted, 22, Modifier.padding(horizontal = 10.dp))
        }
    }
    val max = maxOf(summary.before, summary.after)
    rows.forEachIndexed { index, (label, value) ->
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = palette.muted, fontSize = 13.sp)
            Box(Modifier.weight(1f).height(7.dp).clip(RoundedCornerShape(5.dp)).background(palette.control)) {
                // Guarding max > 0 avoids dividing by zero when both totals are zero; the track
                // then stays empty. The fraction is clamped to 0..1 in case a row value exceeds
                // max. Example: before 40, after 10 gives a full bar and a quarter bar.
                if (max > 0) Box(Modifier.fillMaxWidth((value.toDouble() / max).toFloat().coerceIn(0f, 1f)).height(7.dp).background(if (index == 0) Color(0xFFABB3C9) else dynamicsMint))
            }
            Text(dynamicsQty(value), color = palette.ink, fontSize = 13.sp)
        }
    }
}
