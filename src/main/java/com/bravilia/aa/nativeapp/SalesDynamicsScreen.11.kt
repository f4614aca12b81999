package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

private val dynamicsViolet = Color(0xFF7C5CFC)
private val dynamicsMint = Color(0xFF19B68B)
private val dynamicsAmber = Color(0xFFD87942)

@Composable
private fun ColumnScope.DynamicsFinancePanelContent(
    finance: SalesDynamicsFinance,
    palette: DynamicsPalette,
    expanded: Boolean,
    onToggle: () -> Unit,
    onCheckSelected: (SalesDynamicsCheck) -> Unit,
    storeNames: Map<String, String>
) {
    // Each amount is shown only when at least one position backs it. With a zero count, the screen
    // shows no figure rather than a computed zero.
    val hasRetail = finance.retailPositions > 0
    val hasMargin = finance.marginPositions > 0
    val hasStock = finance.stockPositions > 0

    Text(
        "Оборот после проверок",
        color = palette.muted,
        fontSize = 13.sp
    )
    Text(
        if (hasRetail) "≈ ${dynamicsMoney(finance.retailAfter)}" else "—",
        color = dynamicsMint,
        fontSize = 32.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.8).sp
    )
    if (hasRetail) {
        Text(
            "До проверок: ≈ ${dynamicsMoney(finance.retailBefore)}",
            color = palette.muted,
            fontSize = 13.sp
        )
        val diff = finance.retailDifference
        // A zero difference counts as a gain and shows "+" in mint. The sign is written
        // separately, as "−" (U+2212) for losses, and the amount is formatted from its absolute
        // value so the sign never doubles. For example, −1200 is shown as "−" followed by the
        // formatted 1200.
        val plus = diff >= 0
        Text(
            "Разница: ${if (plus) "+" else "−"}${dynamicsMoney(kotlin.math.abs(diff))}",
            color = if (plus) dynamicsMint else dynamicsAmber,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    DynamicsFinanceLine(
        "Валовая прибыль, оценка",
        finance.grossAfter.takeIf { hasMargin },
        if (hasMargin && finance.grossAfter < 0) dynamicsAmber else dynamicsViolet,
        palette
    )
    Text(
        finance.marginPercent?.let { "Расчётная маржа ${String.format(Locale.ROOT, "%.1f", it)}% · без расходов и налогов." }
            ?: "По цене последнего прихода, без расходов и налогов.",
        color = palette.muted,
        fontSize = 12.sp,
        lineHeight = 17.sp
    )

    DynamicsFinanceLine(
        "Деньги в оставшемся запасе",
        finance.stockAtCost.takeIf { hasStock },
        palette.ink,
        palette
    )
    DynamicsFinanceLine(
        "Из них — без новых продаж",
        finance.unsoldStockAtCost.takeIf { hasStock },
        dynamicsAmber,
        palette
    )
    Text(
        "Текущий остаток проверенных товаров по цене последнего прихода.",
        color = palette.muted,
        fontSize = 12.sp,
        lineHeight = 17.sp
    )

    Text(
        text = if (finance.positions == 0) {
            "Пока нет сопоставимых проверок для денежной оценки."
        } else {
            "Из ${finance.positions} позиций: цена продажи есть у ${finance.retailPositions}, обе цены — у ${finance.marginPositions}, данные запаса — у ${finance.stockPositions}. Нет цены — нет оценки."
        },
        color = palette.muted,
        fontSize = 11.sp,
        lineHeight = 15.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(dynamicsViolet.copy(alpha = 0.06f))
            .padding(10.dp)
    )

    // The toggle is hidden entirely when nothing needs attention.
    if (finance.attention.isNotEmpty()) {
        TextButton(
            onClick = onToggle,
            contentPadding = PaddingValues(0.dp)
        ) {
            Text(
                if (expanded) "Скрыть товары" else "Где деньги ещё не работают →",
                color = dynamicsAmber,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        if (expanded) {
            // Even when expanded, only the first three attention items are listed. Tapping a row
            // opens its check.
            finance.attention.take(3).forEach { (effect, stockAtCost) ->
                val check = effect.check
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) { onCheckSelected(check) }
                        .padding(vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        check.name,
                        color = palette.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2
                    )
                    Text(
                        "${storeNames[check.position.store] ?: check.position.store} · запас ≈ ${dynamicsMoney(stockAtCost)}",
                        color = dynamicsAmber,
                        fontSize = 12.sp
                    )
                    Text(
                        "Нет продаж за ${effect.days} дн. после проверки",
                        color = palette.muted,
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}
