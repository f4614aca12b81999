package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt

private val dynamicsMint = Color(0xFF19B68B)

private val dynamicsAmber = Color(0xFFD87942)

// Panel comparing sales before and after a change.
@Composable
private fun DynamicsComparison(summary: SalesDynamicsSummary, palette: DynamicsPalette) {
    val change = summary.changePercent
    // Order matters: empty effects wins even when a change exists, and a null change means sales
    // appeared only after the check.
    val title = when {
        summary.effects.isEmpty() -> "Для сравнения ещё мало данных"
        change == null -> "После проверки появились продажи"
        change >= 0 -> "Продажи выросли на ${change.roundToInt()}%"
        else -> "Продажи снизились на ${abs(change).roundToInt()}%"
    }
    val points = listOf("Было" to summary.before, "Стало" to summary.after)
    // Equal totals count as growth and stay mint; only a drop turns the after bar amber.
    val colors = listOf(Color(0xFF8993AE), if (summary.after >= summary.before) dynamicsMint else dynamicsAmber)
    DynamicsPanel(
        title,
        "Сравниваем те же товары за одинаковое число дней.",
        palette,
    ) {
        BarChart(
            points = points,
            labels = listOf("Было", "Стало"),
            colors = colors,
            palette = palette,
            height = 132.dp,
            emptyText = "Нет значимых изменений",
        )
    }
}
