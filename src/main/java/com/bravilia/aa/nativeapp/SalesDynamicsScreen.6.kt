package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * This reads the current scroll offset and all four expansion flags at call time and hands them to
 * onConfirm with the chosen check.
 */
internal fun confirmSalesDynamics(
    onConfirm: (SalesDynamicsCheck, Int, SalesDynamicsExpansion) -> Unit,
    dynamicsPanelScroll: ScrollState,
    expandVisibleExamples: MutableState<Boolean>,
    expandStorePairs: MutableState<Boolean>,
    expandExtraExamples: MutableState<Boolean>,
    expandStorePairStores: MutableState<Boolean>,
    screen: SalesDynamicsCheck
) {
    onConfirm(
        screen,
        dynamicsPanelScroll.value,
        SalesDynamicsExpansion(
            expandVisibleExamples.value,
            expandStorePairs.value,
            expandExtraExamples.value,
            expandStorePairStores.value
        )
    )
}

@Composable
internal fun ColumnScope.dynamicsPanelContent(
    examples: List<SalesDynamicsEffect>,
    data: SalesDynamicsData,
    palette: DynamicsPalette,
    onConfirm: (SalesDynamicsCheck, Int, SalesDynamicsExpansion) -> Unit,
    dynamicsPanelScroll: ScrollState,
    expandVisibleExamples: MutableState<Boolean>,
    expandStorePairs: MutableState<Boolean>,
    expandExtraExamples: MutableState<Boolean>,
    expandStorePairStores: MutableState<Boolean>
) {
    // With zero or one example, drop(1) leaves nothing to list.
    if (expandExtraExamples.value) {
        // The first example is shown elsewhere; only the rest are listed here.
        for (effect in examples.drop(1)) {
            // The callback captures the state holders, not their values, so a click reads the
            // scroll and flags as they are then. The keys only rebuild it when a holder or
            // onConfirm itself changes.
            val onOpen = remember(
                onConfirm,
                dynamicsPanelScroll,
                expandVisibleExamples,
                expandStorePairs,
                expandExtraExamples,
                expandStorePairStores
            ) {
                { screen: SalesDynamicsCheck ->
                    confirmSalesDynamics(
                        onConfirm,
                        dynamicsPanelScroll,
                        expandVisibleExamples,
                        expandStorePairs,
                        expandExtraExamples,
                        expandStorePairStores,
                        screen
                    )
                }
            }
            DynamicsExtraExample(
                effect,
                data.stores,
                palette,
                onOpen
            )
        }
    }
    val more = expandExtraExamples.value
    val text = if (more) "Свернуть примеры" else "Показать примеры →"
    // Keyed on the state holder, so the toggle flips whatever the value is at click time.
    val onToggle = remember(expandExtraExamples) {
        {
            expandExtraExamples.value = !expandExtraExamples.value
        }
    }
    DynamicsTextAction(text, onClick = onToggle)
}

@Composable
private fun DynamicsHero(snapshot: SalesDynamicsSummary) {
    // Russian plural form for the number of revived products
    val revived = snapshot.revived
    val revivalLabel = revived.let {
        // The 11..14 check must run before the last-digit check, or 11 to 14 would take the forms
        // for 1 and 2..4. For example, 21 gives "товар", 12 and 112 give "товаров", 23 gives
        // "товара".
        if (it % 100 in 11..14) {
            "товаров начали продаваться"
        } else {
            when (it % 10) {
                1 -> "товар начал продаваться"
                in 2..4 -> {
                    "товара начали продаваться"
                }
                else -> "товаров начали продаваться"
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF5544C8),
                        Color(0xFF267DAC)
                    )
                )
            )
            .padding(22.dp)
    ) {
        Text(
            text = "ПРОДАЖИ ПОСЛЕ ПРОВЕРОК",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
            lineHeight = 13.sp
        )
        Spacer(Modifier.height(6.dp))
        // With no dormant products there is nothing to measure, so a dash replaces the count. The
        // label below still uses the plural form for the revived value.
        Text(
            text = if (snapshot.dormant == 0) "—" else dynamicsQty(revived),
            color = Color.White,
            fontSize = 54.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-2).sp,
            lineHeight = 54.sp
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = revivalLabel,
            color = Color.White,
            fontSize = 23.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 26.45.sp
        )
        Spacer(Modifier.height(17.dp))
        Text(
            text = if (snapshot.dormant == 0) {
                "Результат появится, когда накопятся продажи после проверок."
            } else {
                "Неделю их не покупали.\nМенеджеры проверили товары — затем появились продажи."
            },
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 14.sp,
            lineHeight = 21.sp
        )
        if (snapshot.dormant > 0) {
            Spacer(Modifier.height(16.dp))
            // The share is rounded to the nearest whole percent, so 3 revived out of 8 dormant
            // (37.5) shows 38%. The dormant > 0 guard keeps this Double division from yielding
            // Infinity or NaN, and roundToInt throws on NaN.
            val share = (revived * 100.0 / snapshot.dormant).roundToInt()
            Text(
                text = "У $share% товаров появились продажи",
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = 0.12f))
                    .padding(
                        horizontal = 11.dp,
                        vertical = 8.dp
                    ),
                color = Color(0xFFB7F5DD),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 14.sp
            )
        }
    }
}
