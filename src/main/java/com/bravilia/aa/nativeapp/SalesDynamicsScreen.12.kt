package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val dynamicsMint = Color(0xFF19B68B)

@Composable
internal fun DynamicsFinanceLine(label: String, amount: Double?, color: Color, c: DynamicsPalette) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, color = c.ink, fontSize = 13.sp)
        Text(
            amount?.let { "≈ ${dynamicsMoney(it)}" } ?: "—",
            color = color,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun DynamicsChart(summary: SalesDynamicsSummary, c: DynamicsPalette) {
    val through = summary.through
    val maxSales = summary.daily.values.maxOrNull() ?: 0.0
    // Also stops divide-by-zero below: empty chartDays would make step infinite, and a
    // non-positive maxSales would break value / maxSales.
    if (through == null || summary.chartDays.isEmpty() || maxSales <= 0.0) {
        Text("Продажи пока не появились", color = c.muted, fontSize = 13.sp)
        return
    }
    // Chart days absent from daily draw as empty bars.
    val daily = remember(summary) { summary.chartDays.map { summary.daily[it] ?: 0.0 } }
    Canvas(
        Modifier.fillMaxWidth().height(104.dp).semantics { contentDescription = "График продаж по дням" },
    ) {
        val left = 0f
        val right = size.width
        val bottom = size.height
        // Each day gets an equal slot, and its bar fills the middle 64% with 18% gaps on both
        // sides. For example, 300px over 10 days gives 30px slots and 19.2px bars starting 5.4px
        // in.
        val step = right / daily.size
        repeat(3) { index ->
            val y = bottom * index / 2f
            drawLine(dynamicsMint.copy(alpha = 0.10f), Offset(left, y), Offset(right, y), strokeWidth = 1.dp.toPx())
        }
        daily.forEachIndexed { index, value ->
            val height = (bottom - 5.dp.toPx()) * (value / maxSales).coerceIn(0.0, 1.0).toFloat()
            drawRoundRect(
                color = dynamicsMint,
                topLeft = Offset(index * step + step * 0.18f, bottom - height),
                size = Size(step * 0.64f, height),
                cornerRadius = CornerRadius(4.dp.toPx()),
            )
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(dynamicsDate(summary.from), color = c.muted, fontSize = 11.sp)
        Text(dynamicsDate(through), color = c.muted, fontSize = 11.sp)
    }
}
