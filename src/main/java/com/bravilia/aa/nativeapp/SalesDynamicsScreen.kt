package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round
import kotlin.math.roundToInt

private val dynamicsViolet = Color(0xFF7C5CFC)

private val dynamicsMint = Color(0xFF19B68B)

private val dynamicsAmber = Color(0xFFD87942)

/**
 * Keeps only the first five characters of the display date. A shorter result passes through
 * unchanged.
 */
internal fun dynamicsDate(iso: String): String = archiveDisplayDate(iso).take(5)

// Плитка, открывающая экран динамики продаж.
@Composable
fun SalesDynamicsTile(open: () -> Unit) {
    val dk = artDarkTheme(); val p = DynamicsPalette(dk)
    // The first color also tints the watermark glyph, so it matches the icon gradient.
    val pc = listOf(Color(0xFF6851D7), Color(0xFF279DB0))
    val border = if (dk) Color(0xFF3A3A3C) else Color(0xFFD1D1D6)
    val sub = Color(0xFF34C759)
    val shape = RoundedCornerShape(22.dp)
    // Modifier order matters here. The shadow comes before the clip so it is not cut off. The clip
    // comes before the background and the click so both fill, and stay inside, the rounded shape.
    Box(
        Modifier.fillMaxWidth().shadow(6.dp, shape)
            .clip(shape).background(p.surface).border(0.6.dp, border, shape)
            .clickable(role = Role.Button, onClick = open)
    ) {
        // Drawn first, so it sits under the row. The offset pushes it past the bottom-end corner,
        // and the tile's clip trims the overflow. Alpha is higher in dark theme so it stays
        // visible.
        ReportGlyph(
            '\uf8e0',
            pc[0].copy(alpha = if (dk) 0.13f else 0.07f), 96,
            Modifier.align(Alignment.BottomEnd).offset(16.dp, 20.dp)
        )
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(48.dp).shadow(5.dp, RoundedCornerShape(14.dp))
                    .clip(RoundedCornerShape(14.dp)).background(Brush.linearGradient(pc)),
                contentAlignment = Alignment.Center
            ) { ReportGlyph('\uf8e0', Color.White, 23) }
            // weight(1f) gives the text the leftover width, so long titles ellipsize instead of
            // pushing the trailing box off the tile.
            Column(
                Modifier.weight(1f).padding(start = 16.dp, end = 8.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Динамика продаж", color = p.ink, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont,
                    letterSpacing = (-0.2).sp, lineHeight = 19.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    "От проверки товара — к результату", color = p.muted, fontSize = 13.sp,
                    fontWeight = FontWeight.Medium, fontFamily = storefrontFont, lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
                Spacer(Modifier.height(9.dp))
                // The clip comes before the background so the tint is rounded. The padding comes
                // after it so the tint covers the padded area.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(sub.copy(alpha = if (dk) 0.16f else 0.1f))
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ReportGlyph('\uf3ff', sub, 12)
                    Text("До → после", color = sub, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                         fontFamily = storefrontFont, lineHeight = 16.sp)
                }
            }
            Box(
                Modifier.size(28.dp).clip(RoundedCornerShape(9.dp))
                    .background(p.surface).border(1.dp, border, RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center
            ) { ReportGlyph('\uf3d3', p.muted, 13) }
        }
    }
}

@Composable
fun SalesDynamicsScreen(dynamics: SessionScreen.SalesDynamics, values: PaddingValues, model: SessionViewModel) {
    // Material Text inside the page inherits this style unless given its own; font padding is off
    // so line heights follow the font.
    CompositionLocalProvider(
        LocalTextStyle provides TextStyle(
            fontFamily = storefrontFont,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    ) {
        SalesDynamicsPage(dynamics, values, model)
    }
}

// Accent violet of the sales dynamics page.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SalesDynamicsPage(
    dynamics: SessionScreen.SalesDynamics,
    contentPadding: PaddingValues,
    viewModel: SessionViewModel
) {
    // System back closes this page through the view model instead of leaving the host screen.
    BackHandler { viewModel.closeSalesDynamics() }
    val palette = DynamicsPalette(artDarkTheme())
    val data = dynamics.data
    // «Как считаем результат» sheet and the stores filter.
    val infoOpen = rememberSaveable(dynamics.scopeChanged) { mutableStateOf(false) }
    // Both sheet flags are keyed on scopeChanged, so both sheets close whenever a store switch
    // starts or finishes.
    val storeFilterOpen = rememberSaveable(dynamics.scopeChanged) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top bar: back, title, how-result info, refresh.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 12.dp, top = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DynamicsIcon(
                glyph = '\uf3cf',
                size = 20,
                description = "Назад",
                tint = palette.ink,
                onClick = { viewModel.closeSalesDynamics() }
            )
            Text(
                text = "Динамика продаж",
                modifier = Modifier.weight(1f),
                color = palette.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            DynamicsIcon(
                glyph = '\uf44c',
                size = 22,
                description = "Как считаем результат",
                tint = palette.muted,
                onClick = { infoOpen.value = true }
            )
            // Refresh is disabled while a load or a store switch is in flight, so a second reload
            // never starts on top of one.
            DynamicsIcon(
                glyph = '\uf49a',
                size = 22,
                description = "Обновить",
                tint = dynamicsViolet,
                enabled = !dynamics.loading && !dynamics.scopeChanged,
                onClick = { viewModel.reloadSalesDynamics() }
            )
        }

        if (dynamics.loading) {
            // While loading, this box replaces the error and content branches; the top bar stays
            // in place.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = palette.muted
                    )
                    // A total of 0 means the number of reports is not known yet, so this shows a
                    // neutral line instead of "0 / 0".
                    Text(
                        text = if (dynamics.total == 0) {
                            "Собираем историю проверок…"
                        } else {
                            "Проверено отчётов: ${dynamics.completed} / ${dynamics.total}"
                        },
                        color = palette.muted,
                        fontSize = 14.sp
                    )
                }
            }
        } else if (data == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(28.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    ReportGlyph('\uf89c', dynamicsViolet, 36)
                    Spacer(Modifier.height(16.dp))
                    // message holds a string resource id; with no id the generic load-failure text
                    // is shown.
                    Text(
                        text = stringResource(dynamics.message ?: R.string.sales_dynamics_load_failed),
                        color = palette.ink,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center
                    )
                    // Retry uses the same reload as the refresh icon and the pull gesture.
                    DynamicsAction("Повторить") { viewModel.reloadSalesDynamics() }
                }
            }
        } else {
            // isRefreshing is always false because a reload sets loading, which swaps this whole
            // box for the centred spinner; the pull indicator never has to stay visible.
            PullToRefreshBox(
                isRefreshing = false,
                onRefresh = { viewModel.reloadSalesDynamics() },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                Column(Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Scope bar: the stores the figures are counted for.
                    data.setupError?.let { message ->
                        Text(text = message, color = palette.muted, fontSize = 14.sp)
                    }
                    data.scopeNote?.let { note ->
                        Text(text = note, color = dynamicsViolet, fontSize = 12.sp)
                    }
                    // The store chooser appears only when canChooseStores is set; the scope notes
                    // above it are shown in every case.
                    if (dynamics.canChooseStores) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // selectedStore is a store key: its name comes from data.stores, the
                            // raw key is shown when no name is mapped, and null means all stores.
                            val storeLabel = dynamics.store
                                ?.let { data.stores[it] ?: it }
                                ?: "Все магазины"
                            DynamicsAction(
                                label = "Магазины: $storeLabel",
                                open = { storeFilterOpen.value = true }
                            )
                            // A spinner next to the store button shows that figures for the new
                            // scope are still loading while the old ones stay on screen.
                            if (dynamics.scopeChanged) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp,
                                    color = palette.muted
                                )
                            }
                        }
                    }
                }
                salesDynamicsPageContent(dynamics, data, palette, viewModel, storeFilterOpen, infoOpen, this@PullToRefreshBox)
                }
            }
        }
    }
    // «Как считаем результат» sheet — the detailed methodology explanation.
    if (infoOpen.value) {
        SalesDynamicsSheet(
            title = "Как считаем результат",
            dismissLabel = "Понятно",
            close = { infoOpen.value = false },
            message = "Источник — сохранённые проверки «Отсутствие продаж» и синхронизированные продажи магазинов. Один товар одного магазина учитывается один раз — от первой проверки в периоде. Сравниваем равное число полных дней до и после проверки, максимум 7. День проверки исключён: неизвестно, была продажа до или после работы менеджера. «Снова продаются» — до проверки не было продаж 7 полных дней, а затем появились. Неполные окна сравнения помечены; нет истории — нет вывода. Количество указано в единицах учёта товаров; штуки и вес не переводятся друг в друга. Денежные показатели — оценка по текущей цене продажи каждого магазина, одинаковой для окон до и после. Фактических сумм чеков и исторической себестоимости в данных нет. Расчётная валовая прибыль — количество × (цена продажи − цена последнего прихода). Она не учитывает скидки, налоги и расходы и не является чистой прибылью. Маржа — доля этой прибыли в расчётном обороте только товаров с обеими ценами. Запас оценивается по текущему остатку и цене последнего прихода только сравнимых проверенных позиций. Нет цены — позиция не входит в денежную оценку; покрытие показано в блоке. Изменение после проверки показывает наблюдаемую динамику, а не доказывает её причину."
        )
    }
    // Store sheet — filter the figures to one store or all of them.
    if (storeFilterOpen.value && data != null) {
        // Stores that appear in the checks, for the store sheet.
        val availableStores = remember(data) {
            // Only stores that have at least one check are offered, each once, ordered by key
            // rather than by display name.
            data.checks.map { it.position.store }.distinct().sorted()
        }
        // A leading null entry is the "all stores" choice; passing null to
        // selectSalesDynamicsStore clears the filter.
        val entries = listOf<String?>(null) + availableStores
        // Each label is paired with its action, which applies the choice and then closes the
        // sheet.
        val labels = entries.map { store ->
            (store?.let { data.stores[it] ?: it } ?: "Все магазины") to {
                viewModel.selectSalesDynamicsStore(store)
                storeFilterOpen.value = false
            }
        }
        SalesDynamicsSheet(
            title = "Магазины",
            dismissLabel = "Отмена",
            close = { storeFilterOpen.value = false },
            actions = labels
        )
    }
}

@Composable
private fun DynamicsIcon(
    glyph: Char,
    size: Int,
    description: String,
    tint: Color,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = description },
        enabled = enabled
    ) {
        // ReportGlyph takes the colour as given, so a disabled icon is dimmed here to 35% alpha to
        // match the disabled button.
        ReportGlyph(
            glyph,
            if (enabled) tint else tint.copy(alpha = 0.35f),
            size
        )
    }
}

@Composable
private fun DynamicsAction(label: String, open: () -> Unit) {
    TextButton(onClick = open, contentPadding = PaddingValues(0.dp)) {
        Text(label, color = dynamicsViolet, fontSize = 13.sp)
    }
}

// Content shown inside the pull-to-refresh box of the sales dynamics page.
@Composable
private fun salesDynamicsPageContent(
    dynamics: SessionScreen.SalesDynamics,
    data: SalesDynamicsData,
    palette: DynamicsPalette,
    model: SessionViewModel,
    storeFilterOpen: MutableState<Boolean>,
    infoOpen: MutableState<Boolean>,
    pullToRefreshBox: BoxScope
) {
    // Remembering the bound reference keeps the same callback across recompositions; a new one is
    // made only when the model changes.
    val selectPeriod = remember(model) { model::selectSalesDynamicsPeriod }
    // This lambda only opens the sheet; selecting a store closes it in salesDynamicsStoreChanged.
    val openSheet = remember(storeFilterOpen) { { setSalesDynamicsSheet(storeFilterOpen, true) } }
    val openInfo = remember(infoOpen) { { setSalesDynamicsInfo(infoOpen, true) } }
    val openReport = remember(model) { model::applySalesDynamicsFilter }
    SalesDynamicsContent(dynamics, data, palette, selectPeriod, openSheet, openInfo, openReport)
}

private fun salesDynamicsStoreChanged(model: SessionViewModel, store: String, state: MutableState<Boolean>) {
    setSalesDynamicsSheet(state, false)
    model.salesDynamicsStore = store
}
private fun salesDynamicsInfoValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSalesDynamicsInfo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun salesDynamicsSheetValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSalesDynamicsSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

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
    val finance = remember(data, summary) { data.finance(summary) }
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
                Text(dynamics.store?.let { data.stores[it] ?: it } ?: "Все", color = dynamicsViolet, fontSize = 14.sp)
                ReportGlyph('\uf5d5', dynamicsViolet, 12)
            }
        }
        DynamicsHero(summary)
        DynamicsComparison(summary, palette)
        DynamicsFinancePanel(
            finance = finance,
            names = data.stores,
            palette = palette,
            showStock = showStock,
            toggleStock = { showStock = !showStock },
            openReport = ::confirm,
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
            DynamicsTextAction("Как считаем результат", open = methodology)
        }
    }
}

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
    DynamicsTextAction(text, open = onToggle)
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
        DynamicsComparisonContent(summary, points, palette, colors)
    }
}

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

@Composable
private fun DynamicsMetric(
    label: String,
    value: String,
    note: String,
    glyph: Char,
    color: Color,
    palette: DynamicsPalette,
    modifier: Modifier
) {
    // The caller's modifier comes first, so any size or padding it sets lies outside the rounded
    // background.
    Column(
        modifier
            .clip(RoundedCornerShape(19.dp))
            .background(palette.surface)
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ReportGlyph(glyph, color, size = 20)
        Spacer(Modifier.height(12.dp))
        Text(
            value,
            color = palette.ink,
            fontWeight = FontWeight.Bold,
            fontSize = 25.sp,
            letterSpacing = (-0.7).sp
        )
        Spacer(Modifier.height(5.dp))
        Text(
            label,
            color = palette.ink,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(3.dp))
        Text(
            note,
            color = palette.muted,
            fontSize = 10.sp
        )
    }
}

/**
 * Shows one check's effect as a before-and-after pair sharing the same day count.
 */
@Composable
private fun DynamicsFirstExample(
    effect: SalesDynamicsEffect,
    stores: Map<String, String>,
    palette: DynamicsPalette,
    confirm: (SalesDynamicsCheck) -> Unit
) {
    val check = effect.check
    // Falls back to the raw store key when the map has no display name for it.
    val storeName = stores[check.position.store] ?: check.position.store
    DynamicsPanel(
        "Вот реальный пример",
        "$storeName · проверил(а) ${check.manager}",
        palette,
        contentSpacing = 0.dp
    ) {
        Text(
            check.name,
            color = palette.ink,
            fontWeight = FontWeight.SemiBold,
            fontSize = 17.sp
        )
        Spacer(Modifier.height(14.dp))
        // A revived effect replaces the before-quantity with the fixed seven-day no-sales text, so
        // effect.before is not shown then.
        DynamicsExampleStep(
            if (effect.revived) "7 дней без единой продажи" else "До проверки: ${dynamicsQty(effect.before)} ед. за ${effect.days} дн.",
            '\uf736',
            dynamicsViolet,
            palette.ink
        )
        ReportGlyph('\uf35d', palette.muted, size = 20, modifier = Modifier.padding(start = 25.dp, top = 5.dp, bottom = 5.dp))
        DynamicsExampleStep(
            "После проверки: ${dynamicsQty(effect.after)} ед. за ${effect.days} дн.",
            '\uf3fe',
            dynamicsMint,
            dynamicsMint
        )
        // Keyed on confirm and check, so the action gets the same lambda across recompositions
        // until either changes.
        DynamicsTextAction("Открыть подтверждающий отчёт →", 14.dp, remember(confirm, check) { { confirm(check) } })
    }
}

@Composable
private fun DynamicsExampleStep(label: String, glyph: Char, accent: Color, textColor: Color) {
    val strong = glyph == '\uf3fe'
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(accent.copy(alpha = if (strong) 0.10f else 0.07f))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ReportGlyph(glyph, accent, size = 25)
        Text(
            label,
            Modifier.weight(1f),
            color = textColor,
            fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal,
            fontSize = if (strong) 15.sp else 14.sp
        )
    }
}

@Composable
internal fun DynamicsExtraExample(
    example: SalesDynamicsEffect,
    stores: Map<String, String>,
    palette: DynamicsPalette,
    confirm: (SalesDynamicsCheck) -> Unit,
) {
    val check = example.check
    // A store key missing from the stores map is shown as the raw key rather than left blank.
    val storeName = stores[check.position.store] ?: check.position.store
    // Clickable comes before padding, so the 10 dp vertical padding is part of the tap target, and
    // a tap anywhere in the row passes this example's check to confirm.
    Column(
        modifier = Modifier.fillMaxWidth().clickable(role = Role.Button) { confirm(check) }.padding(vertical = 10.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Long names stop at two lines with an ellipsis, which keeps each row's height bounded.
        Text(check.name, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
        Spacer(Modifier.height(5.dp))
        Text("$storeName · ${dynamicsDate(check.day)} · ${check.manager}", color = palette.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            DynamicsPill("${dynamicsQty(example.before)} → ${dynamicsQty(example.after)} за ${example.days} дн.", dynamicsMint)
            // This pill appears only when revived is set, and its text is fixed rather than built
            // from example.days.
            if (example.revived) DynamicsPill("7 дней без продаж → продано", dynamicsViolet)
        }
    }
}

@Composable
private fun DynamicsPill(label: String, color: Color) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(color.copy(alpha = 0.10f))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun DynamicsFinancePanel(
    finance: SalesDynamicsFinance,
    names: Map<String, String>,
    palette: DynamicsPalette,
    showStock: Boolean,
    toggleStock: () -> Unit,
    openReport: (SalesDynamicsCheck) -> Unit,
) {
    DynamicsPanel(
        "Результат в деньгах",
        "Оценка в текущих ценах магазинов, не фактическая выручка.",
        palette,
    ) {
        // The panel's own content scope is passed on as scope, so the finance content is laid out
        // inside this panel.
        DynamicsFinancePanelContent(
            finance = finance,
            palette = palette,
            onToggle = toggleStock,
            expanded = showStock,
            onCheckSelected = openReport,
            storeNames = names,
        )
    }
}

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

@Composable
internal fun DynamicsPanel(
    title: String,
    subtitle: String,
    palette: DynamicsPalette,
    modifier: Modifier = Modifier,
    contentSpacing: Dp = 10.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background so the surface takes the rounded corners. Padding comes after,
    // so the surface also fills the padded margin.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(palette.surface)
            .padding(18.dp),
    ) {
        Text(title, color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // An empty subtitle also drops its spacer, so the title sits directly above the 18dp gap.
        if (subtitle.isNotEmpty()) {
            Spacer(Modifier.height(5.dp))
            Text(subtitle, color = palette.muted, fontSize = 12.sp, lineHeight = 16.8.sp)
        }
        Spacer(Modifier.height(18.dp))
        Column(verticalArrangement = Arrangement.spacedBy(contentSpacing), content = content)
    }
}

@Composable
internal fun DynamicsTextAction(
    label: String,
    topInset: Dp = 0.dp,
    open: () -> Unit,
) {
    // The 44dp minimum keeps the tap target usable. The top inset is applied after clickable, so
    // it stays inside the tappable area.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clickable(role = Role.Button, onClick = open)
            .padding(top = topInset),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(label, color = dynamicsViolet, fontSize = 13.sp)
    }
}

internal fun dynamicsQty(value: Number): String {
    // Locale.ROOT fixes the decimal separator as '.', and grouping uses a narrow no-break space so
    // numbers never wrap mid-value. One fraction digit, half-even: 1234567.25 gives "1 234 567.2"
    // and 3.0 gives "3".
    val symbols = DecimalFormatSymbols(Locale.ROOT).apply { groupingSeparator = '\u202F' }
    return DecimalFormat("#,##0.#", symbols).format(value)
}

// Rounds half to even before formatting as roubles.
internal fun dynamicsMoney(value: Double): String = "${dynamicsQty(round(value).toLong())} ₽"

