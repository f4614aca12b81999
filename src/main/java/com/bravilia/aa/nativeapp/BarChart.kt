package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Vertical bars of [points], each in its colour with its value above and its label below, scaled
 * to the largest value; [emptyText] stands in when no value is above zero.
 */
@Composable
internal fun BarChart(
    points: List<Pair<String, Number>>,
    labels: List<String>,
    colors: List<Color>,
    palette: DynamicsPalette,
    height: Dp,
    emptyText: String,
) {
    val values = points.map { it.second.toDouble().takeIf(Double::isFinite) ?: 0.0 }
    val max = values.maxOrNull() ?: 0.0
    if (max <= 0.0) {
        Box(Modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
            Text(emptyText, color = palette.muted, fontSize = 13.sp)
        }
        return
    }
    Row(Modifier.fillMaxWidth().height(height), Arrangement.spacedBy(16.dp), Alignment.Bottom) {
        values.forEachIndexed { index, value ->
            val color = colors.getOrElse(index) { colors.lastOrNull() ?: palette.ink }
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
                Text(
                    BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString(),
                    color = palette.ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(((height - 40.dp) * (value / max).toFloat()).coerceAtLeast(2.dp))
                        .background(color, RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)),
                )
                Text(labels.getOrElse(index) { points[index].first }, color = palette.muted, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}
