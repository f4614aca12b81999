/*
 * Renders the illiquids report history screen from the state in SessionScreen.IlliquidsHistory.
 * Depending on that state it shows a spinner, an error or empty message, the list of report dates,
 * a per-store overview for one day, or a filtered list of positions. The screen only reads state
 * and derives lists from it, and every user action is forwarded to a SessionViewModel method.
 * Position rows are built from IlliquidsHistoryTimeline entries, which are filtered by store and
 * IlliquidsFilter and then sorted by quantity. Scroll positions are kept with rememberSaveable, so
 * going back up a level restores where the user was.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The branches are checked in a fixed order: loading, then error, then no date, then no snapshot,
 * then no stores, then positions, and finally the store overview. The title is computed with the
 * same order of checks, so it always describes the branch that is actually shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IlliquidsHistoryScreen(
    history: SessionScreen.IlliquidsHistory,
    refreshing: Boolean,
    palette: TaskPalette,
    model: SessionViewModel,
    occurrencesRefreshing: Boolean,
    occurrencesFailed: Boolean
) {
    // A null snapshot gives an empty list, so the overview statistics below are built from no
    // positions rather than failing.
    val positions = history.snapshot?.positions.orEmpty().map { it.historyPosition() }
    val occurrences = observeArchiveOccurrences(history, model)
    val date = history.date
    val day = history.snapshot
    // A loaded period is ignored unless showPeriod is on, so the list and the title fall back to
    // single-day data.
    val period = history.period?.takeIf { history.showPeriod }
    val title = when {
        date == null -> "Периоды"
        day == null || history.loading -> date.label
        day.stores.isEmpty() -> date.label
        // The store title falls back to the raw store code when the code is not among the day's
        // stores. With no store selected, the title reads "Все точки".
        history.showPositions -> "${history.store?.let { code -> day.stores.firstOrNull { it.code == code }?.title ?: code } ?: "Все точки"} / ${stringResource(history.filter.label)}"
        // The period title shows the last day of the 30-day window and adds " · сегодня" only when
        // that day equals culinaryDay().
        history.showPeriod && period != null -> "30 дн. · ${archiveDisplayDate(period.through)}${if (period.through == culinaryDay()) " · сегодня" else ""} / ${stringResource(history.filter.label)}"
        else -> "Точки"
    }
    val dateLabel = date?.label
    val onBack: () -> Unit = {
        model.closeIlliquidsHistory()
    }
    val dateListState = rememberSaveable(key = "illiquids-history-date-list", saver = LazyListState.Saver) { LazyListState() }
    val dayListState = rememberSaveable(key = "illiquids-history-day-list", saver = LazyListState.Saver) { LazyListState() }
    // The saveable state is keyed on every input that changes the position list. Changing the
    // date, store, filter, sold toggle or position period creates a new LazyListState, so the list
    // starts again from the top.
    val listState = rememberSaveable(history.date?.iso, history.showPositions, history.store, history.filter, history.onlySold, history.positionPeriod, saver = LazyListState.Saver) { LazyListState() }
    // Pull-to-refresh shows history.refreshing, while the full-screen spinner below also covers
    // the refreshing parameter and the initial load.
    PullToRefreshBox(
        isRefreshing = history.refreshing,
        onRefresh = model::reloadIlliquidsHistory,
        modifier = Modifier.fillMaxSize()
    ) {
        // Returning from the box content skips every other branch, so nothing stale is drawn
        // behind the spinner.
        if (history.loading || refreshing) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            }
            return@PullToRefreshBox
        }
        if (history.error) {
            ReportHistoryMessage(
                message = "Не удалось загрузить отчёты. Потяните вниз для повтора.",
                palette = palette,
                retry = remember(model) { model::reloadIlliquidsHistory }
            )
            return@PullToRefreshBox
        }
        when {
            date == null -> {
                ReportHistoryDateList(
                    dates = history.dates,
                    state = dateListState,
                    palette = palette,
                    open = remember(model) { model::selectIlliquidsHistoryDate },
                    countLabel = { count -> stringResource(R.string.report_history_checked_count, count) }
                )
            }
            day == null -> {
                ReportHistoryMessage(
                    message = "Нет отчётов",
                    palette = palette
                )
            }
            day.stores.isEmpty() -> {
                ReportHistoryMessage(
                    message = "Нет отчётов",
                    palette = palette
                )
            }
            history.showPositions -> {
                val timelines = remember(day, history.store, period) {
                    // Without a period, each check of the day is wrapped in a single-entry
                    // timeline, so both sources are handled the same way afterwards. The store
                    // filter matches against the latest check of each timeline.
                    val base = period?.positions ?: day.positions.map { IlliquidsHistoryTimeline(listOf(it)) }
                    base.filter { history.store == null || it.latest.store == history.store }
                }
                val baseItems = remember(timelines, history.filter, period, history.salesByStore, date.iso) {
                    // Rows are sorted by quantity up to the period end, highest first. Ties are
                    // broken by the quantity with no end date, then by article in ascending order.
                    // For example, quantities 5.0 and 2.0 list the 5.0 row first.
                    timelines.filter { history.filter.matches(it.latest.historyPosition()) }.map { it to it.latest.historyQuantity(history.salesByStore, date.iso, period?.through) }.sortedWith(compareByDescending<Pair<IlliquidsHistoryTimeline, Double>> { it.second }.thenByDescending { it.first.latest.historyQuantity(history.salesByStore, date.iso, null) }.thenBy { it.first.latest.article })
                }
                // The sold filter is applied after baseItems, so the filter chips still receive
                // the quantities of unsold rows too.
                val items = if (history.onlySold) baseItems.filter { it.second > 0.0 } else baseItems
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    ArchiveHistoryPositionHeader(
                        title = title,
                        dateLabel = dateLabel ?: date.label,
                        count = if (history.periodLoading) "…" else "${items.size}/${timelines.size}",
                        palette = palette,
                        back = onBack,
                        home = remember(model) { { model.closeIlliquidsHistory(true) } }
                    )
                    ReportHistoryFilters(
                        quantities = baseItems.map { it.second },
                        onlySold = history.onlySold,
                        showPeriod = history.showPeriod,
                        loading = history.periodLoading,
                        failed = history.periodFailed,
                        filter = history.filter,
                        palette = palette,
                        withPhoto = timelines.count { IlliquidsFilter.WithPhoto.matches(it.latest.historyPosition()) },
                        withoutPhoto = timelines.count { IlliquidsFilter.WithoutPhoto.matches(it.latest.historyPosition()) },
                        toggleSold = remember(model) { model::toggleIlliquidsHistorySold },
                        togglePeriod = remember(model) { model::toggleIlliquidsHistoryPeriod },
                        selectFilter = remember(model, history) { { filter: IlliquidsFilter -> selectHistoryStore(model, history, filter) } }
                    )
                    ArchiveOccurrencesNotice(
                        occurrences = occurrences,
                        dark = palette.dark
                    )
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        listState,
                        PaddingValues(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 30.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The placeholder fills the list's viewport, which centres the text on the
                        // remaining screen.
                        if (items.isEmpty()) item {
                            Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                                Text("Нет позиций", color = palette.muted, fontSize = 15.sp)
                            }
                        }
                        // Keys combine showPeriod, store and article with a unit separator.
                        // Toggling the period view therefore produces fresh keys, and the lazy
                        // list does not reuse item state between the two modes.
                        items(items.size, key = { "${history.showPeriod}\u001f${items[it].first.latest.store}\u001f${items[it].first.latest.article}" }) { n ->
                            IlliquidsHistoryItemContent(items, history, occurrences, model, date, palette, history.analytics.home.session.profile.storeCode)(this, n)
                        }
                    }
                }
            }
            else -> {
                // Statistics are grouped by store code, which is the key the store rows and the
                // completion count look up.
                val statsByStore = remember(day, positions) { positions.groupBy { it.store }.mapValues { ReportStoreStats(it.value) } }
                val summary = remember(positions) { ReportStoreStats(positions) }
                val today = culinaryDay()
                // Sales impact is computed only for stores present in salesByStore. Its range runs
                // from the selected date through today, so it is recomputed when the culinary day
                // changes.
                val storeImpacts = remember(day, history.salesByStore, date.iso, today) {
                    day.positions.filter { history.salesByStore.containsKey(it.store) }
                        .groupBy { it.store }
                        .mapValues { (code, checks) ->
                            archiveStoreSalesImpact(
                                positions = checks.map(IlliquidsCheck::archiveReportRow),
                                sales = history.salesByStore[code],
                                from = date.iso,
                                through = today
                            )
                        }
                }
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Box(
                        Modifier.padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The photo totals come from the per-store summaries in day.stores rather
                        // than from the positions, so "Все" matches the sum of the store cards.
                        val allStats = summary.copy(
                            withPhoto = day.stores.sumOf { it.withPhoto },
                            withoutPhoto = day.stores.sumOf { it.withoutPhoto }
                        )
                        ReportStoreOverviewCard(
                            title = "Все", stats = allStats, dark = palette.dark,
                            enabled = true,
                            onFilter = remember(model) { { f: IlliquidsFilter -> model.selectIlliquidsHistoryStore(null, f) } },
                            storeCount = day.stores.count { statsByStore[it.code]?.complete == true } to day.stores.size,
                            onOpen = remember(model) { { model.selectIlliquidsHistoryStore(null) } },
                            archiveSummary = true,
                            salesImpact = if (storeImpacts.size == day.stores.size) {
                                // Summing starts from an empty ArchiveStoreSalesImpact and adds
                                // each store's impact with plus.
                                storeImpacts.values.fold(ArchiveStoreSalesImpact(), ArchiveStoreSalesImpact::plus)
                            } else {
                                null
                            }
                        )
                    }
                    // The weight lets the store list take whatever height is left below the
                    // summary card.
                    LazyColumn(
                        Modifier.weight(1f).fillMaxWidth(),
                        dayListState,
                        PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        illiquidsDayItems(day, palette, statsByStore, history, storeImpacts, date, model)
                    }
                }
            }
        }
    }
}

/**
 * The name falls back to the article when productName is null; barcode, stock and price are
 * always left null for history positions.
 */
internal fun IlliquidsCheck.historyPosition() = IlliquidsPosition(
    store = store,
    article = article,
    name = productName ?: article,
    barcode = null,
    networkSsr = networkSsr,
    stock = null,
    price = null,
    check = this,
)

/**
 * The check's own store and article are passed on, so callers only supply the sales map and the
 * date range.
 */
private fun IlliquidsCheck.historyQuantity(
    salesByStore: Map<String, NoSalesDailySales>,
    selectedDay: String,
    through: String?,
): Double = archiveHistoryQuantity(salesByStore, store, article, selectedDay, through)

private fun androidx.compose.runtime.MutableState<androidx.compose.ui.unit.Dp>.dpForHistory(): androidx.compose.ui.unit.Dp = value

/**
 * The current store is kept and only the filter changes. Store cards in the overview pass their
 * own store code instead.
 */
private fun selectHistoryStore(model: SessionViewModel, history: SessionScreen.IlliquidsHistory, filter: IlliquidsFilter) {
    model.selectIlliquidsHistoryStore(history.store, filter)
}

/**
 * Emits one heading item followed by one item per store, keyed by store code so that rows keep
 * their state when the list changes.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.illiquidsDayItems(
    day: IlliquidsHistoryDay,
    palette: TaskPalette,
    stats: Map<String, ReportStoreStats>,
    history: SessionScreen.IlliquidsHistory,
    impacts: Map<String, ArchiveStoreSalesImpact>,
    reportHistory: ReportHistoryDate,
    model: SessionViewModel,
) {
    item {
        // A store counts as complete only when its statistics exist and report complete. A store
        // with no positions counts as incomplete.
        val complete = day.stores.count { stats[it.code]?.complete == true }
        ArchiveStoresHeading(palette.dark, day.stores.size, complete)
    }
    items(day.stores.size, key = { day.stores[it].code }) { index ->
        IlliquidsStoreItem(day.stores, stats, palette, history, impacts, reportHistory, model)(this, index)
    }
}

/**
 * The heading item is emitted even when there are no dates, so the empty message appears below it.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.reportDateItems(
    dates: List<ReportHistoryDate>,
    palette: TaskPalette,
    reportCount: @Composable (Int) -> String,
    onOpen: (ReportHistoryDate) -> Unit,
) {
    item {
        Text(
            text = "Выберите дату",
            modifier = Modifier.padding(top = 4.dp, bottom = 3.25.dp),
            color = palette.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = storefrontFont,
        )
    }
    if (dates.isEmpty()) item {
        // Filling the parent viewport centres the empty message in the space left under the
        // heading.
        Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = "Нет отчётов",
                color = palette.ink,
                fontSize = 15.sp,
                fontFamily = storefrontFont,
            )
        }
    }
    // Dates are keyed by their ISO string, and each card's count label is resolved through the
    // composable callback.
    items(dates, key = { it.iso }) { date ->
        HistoryDateCard(date, reportCount(date.count), palette) { onOpen(date) }
    }
}

/**
 * The caller owns the scroll state, which lets the history screen keep the date list's position
 * while a day is open.
 */
@Composable
fun ReportHistoryDateList(
    dates: List<ReportHistoryDate>,
    state: LazyListState,
    palette: TaskPalette,
    open: (ReportHistoryDate) -> Unit,
    countLabel: @Composable (Int) -> String,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        reportDateItems(dates, palette, countLabel, open)
    }
}
