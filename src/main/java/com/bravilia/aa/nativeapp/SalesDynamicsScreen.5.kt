package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val dynamicsViolet = Color(0xFF7C5CFC)

private val dynamicsMint = Color(0xFF19B68B)

@Composable
private fun SalesDynamicsContent(
    dynamics: SessionScreen.SalesDynamics,
    data: SalesDynamicsData,
    palette: DynamicsPalette,
    selectPeriod: (Int) -> Unit,
    chooseStore: () -> Unit,
    methodology: () -> Unit,
    openReport: (SalesDynamicsCheck, Int, SalesDynamicsExpansion) -> Unit,
) {
    // Recomputed only when the data, period or store changes. A null store means all stores, which
    // the picker shows as "Все".
    val summary = remember(data, dynamics.period, dynamics.store) { data.summary(dynamics.period, dynamics.store) }
    val finance = remember(data, summary) { finance(data, summary) }
    // Every store with any effect is listed, counting only effects whose after value is positive.
    // A store whose effects are all zero still appears with 0. Sorted so the strongest stores come
    // first.
    val storeAggregates = remember(summary) {
        summary.effects
            .groupBy { it.check.position.store }
            .mapValues { (_, values) -> values.count { it.after > 0.0 } }
            .entries
            .sortedByDescending { it.value }
    }
    // Capped at eight positive effects. The first one is shown on its own, and the list is shown
    // again below only when it holds more than one.
    val firstExamples = remember(summary) {
        summary.effects.filter { it.after > 0.0 }.take(8)
    }
    // The expansion flags start from the values passed in, so returning from a report restores
    // them. After that, rememberSaveable keeps them across configuration changes.
    var showStores by rememberSaveable { mutableStateOf(dynamics.expanded.stores) }
    var showChart by rememberSaveable { mutableStateOf(dynamics.expanded.chart) }
    var showStock by rememberSaveable { mutableStateOf(dynamics.expanded.stock) }
    var showExamples by rememberSaveable { mutableStateOf(dynamics.expanded.examples) }
    // Starts at the saved offset; confirm passes the live value back so the report can return to
    // the same spot.
    val scroll = rememberScrollState(dynamics.scrollOffset)

    // Opens the report for a check, passing the current scroll position and expanded sections.
    fun confirm(check: SalesDynamicsCheck) {
        // Positional arguments: keep this order in line with SalesDynamicsExpansion's parameters,
        // since all four are Booleans and a swap would still compile.
        openReport(
            check,
            scroll.value,
            SalesDynamicsExpansion(showStock, showStores, showExamples, showChart),
        )
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(start = 18.dp, top = 7.5.dp, end = 18.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(palette.control)
                    .padding(2.dp),
            ) {
                // Only 7 and 14 are offered; any other period leaves neither option highlighted.
                listOf(7, 14).forEach { value ->
                    val selected = dynamics.period == value
                    Text(
                        "$value дней",
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(7.dp))
                            .background(if (selected) palette.surface else Color.Transparent)
                            .clickable(role = Role.RadioButton) { selectPeriod(value) }
                            .padding(vertical = 7.dp),
                        color = palette.ink,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Row(
                modifier = Modifier
                    .height(44.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(dynamicsViolet.copy(alpha = 0.10f))
                    .clickable(role = Role.Button, onClick = chooseStore)
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(dynamics.store ?: "Все", color = dynamicsViolet, fontSize = 14.sp)
                ReportGlyph('\uf5d5', dynamicsViolet, 12)
            }
        }
        DynamicsHero(summary)
        DynamicsComparison(summary, palette)
        DynamicsFinancePanel(
            finance = finance,
            stores = data.stores,
            palette = palette,
            expanded = showStock,
            toggle = { showStock = !showStock },
            openCheck = ::confirm,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            DynamicsMetric(
                "Купили после проверки",
                dynamicsQty(summary.selling),
                "товарных позиций",
                '\uf3fe',
                dynamicsMint,
                palette,
                Modifier.weight(1f),
            )
            // A missing median shows a dash instead of a number of days.
            DynamicsMetric(
                "До первой покупки",
                summary.medianFirstSale?.let { "${dynamicsQty(it)} дн." } ?: "—",
                "обычный срок после проверки",
                '\uf4be',
                dynamicsViolet,
                palette,
                Modifier.weight(1f),
            )
        }
        firstExamples.firstOrNull()?.let { example ->
            DynamicsFirstExample(example, data.stores, palette, ::confirm)
        }
        DynamicsPanel("Где результат заметнее", "Сколько товаров купили после проверки", palette, Modifier, 0.dp) {
            // Shown alongside an empty list; the toggle below also stays hidden because the size
            // is zero.
            if (storeAggregates.isEmpty()) {
                Text("Собираем результаты магазинов", color = palette.muted)
            }
            // Collapsed shows the top three stores; Int.MAX_VALUE removes the cap when expanded.
            storeAggregates.take(if (showStores) Int.MAX_VALUE else 3).forEach { (storeID, count) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 13.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Falls back to the raw store ID when no display name is known.
                    Text(
                        data.stores[storeID] ?: storeID,
                        modifier = Modifier.weight(1f),
                        color = palette.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Column(horizontalAlignment = Alignment.End) {
                        Text("$count товаров", color = dynamicsViolet, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        // The approximate retail line appears only for stores that have a finance
                        // figure.
                        finance.storeRetail[storeID]?.let {
                            Text("≈ ${dynamicsMoney(it)}", color = palette.muted, fontSize = 12.sp)
                        }
                    }
                }
            }
            // The toggle appears only when collapsing would actually hide stores.
            if (storeAggregates.size > 3) {
                DynamicsTextAction(if (showStores) "Свернуть" else "Все магазины →") { showStores = !showStores }
            }
        }
        if (firstExamples.size > 1) {
            // This repeats the example already shown above, followed by the rest of the list.
            DynamicsPanel("Ещё примеры", "Каждый результат можно проверить по отчёту", palette, Modifier, 0.dp) {
                firstExamples.forEach { example ->
                    DynamicsFirstExample(example, data.stores, palette, ::confirm)
                }
            }
        }
        DynamicsPanel("Как менялись продажи", "Количество проданного после проверок по дням", palette) {
            DynamicsAction(if (showChart) "Свернуть график" else "Показать график →") { showChart = !showChart }
            if (showChart) DynamicsChart(summary, palette)
        }
        Column(modifier = Modifier.padding(top = 4.dp)) {
            // The check range ends at yesterday, not at the summary's sales date, which may be
            // missing and then shows a dash.
            Text(
                "Проверки ${dynamicsDate(summary.from)}–${dynamicsDate(data.yesterday)}. " +
                    "Продажи по ${summary.through?.let { dynamicsDate(it) } ?: "—"}.\n" +
                    "По ${summary.pending + summary.insufficient} позициям ещё недостаточно данных для сравнения.",
                color = palette.muted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            DynamicsTextAction("Как считаем результат", action = methodology)
        }
    }
}
