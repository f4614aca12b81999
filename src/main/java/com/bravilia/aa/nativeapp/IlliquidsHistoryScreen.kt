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
    val positions = history.positions
    // Occurrences count as loading or failed if either the history or the outer flag says so.
    val occurrences = rememberArchiveOccurrencesUi(
        rows = history.occurrences,
        loading = history.occurrencesLoading || occurrencesRefreshing,
        failed = history.occurrencesFailed || occurrencesFailed,
        positionName = { it.article },
        positionPhotoName = { "${it.article}.jpg" },
        canOpenPhoto = true,
        dark = palette.dark
    )
    val date = history.selectedDate
    val day = history.day
    val period = history.period
    val title = when {
        date == null -> "Периоды"
        day == null || history.loading -> date.label
        day.stores.isEmpty() -> date.label
        history.showPositions -> "${history.store?.let(negotiatedStoreName) ?: "Все точки"} / ${history.filter.title}"
        // Adds "сегодня" when the period ends on the current day.
        history.showPeriod && period != null -> "${period.code} · ${period.intervalLabel}${if (period.through == illiquidsToday()) " · сегодня" else ""} / ${history.filter.title}"
        else -> "Точки"
    }
    val dateLabel = when {
        date?.today == true -> "Сегодня · ${IlliquidsCity.shortTitle(model.ui().poll.illiquids.accountSession?.cityCode)}"
        else -> date?.label
    }
    // From the date list, back closes the screen. From any deeper level, it steps back one level.
    val onBack: () -> Unit = {
        if (history.selectedDate == null) model.closeIlliquidsHistory() else model.backIlliquidsHistory()
    }
    // Fixed keys keep the date and store lists' scroll positions when the user drills into a day
    // and comes back.
    val dateListState = rememberSaveable(key = "illiquids-history-date-list", saver = LazyListState.Saver) { LazyListState() }
    val dayListState = rememberSaveable(key = "illiquids-history-day-list", saver = LazyListState.Saver) { LazyListState() }
    // Keyed on every input that changes which rows are shown, so a new date, store, filter, sold
    // toggle or period starts a fresh list scrolled to the top.
    val listState = rememberSaveable(history.selectedDate?.iso, history.showPositions, history.store, history.filter, history.onlySold, history.positionPeriod, saver = LazyListState.Saver) { LazyListState() }
    val subtitle = remember(day, date?.iso) { day?.let { illiquidsHistoryReportTitle(date, displayReportTime(it.reportTime)) }.orEmpty() }
    PullToRefreshBox(
        isRefreshing = history.refreshing,
        onRefresh = model::refreshIlliquidsHistory,
        modifier = Modifier.fillMaxSize()
    ) {
        // Either loading flag replaces all content with a spinner. The pull indicator itself
        // follows only history.refreshing.
        if (history.loading || refreshing) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            }
            return@PullToRefreshBox
        }
        if (history.failed) {
            ReportHistoryMessage(
                text = "Не удалось загрузить отчёты. Потяните вниз для повтора.",
                palette = palette,
                onRetry = remember(model) { model::retryIlliquidsHistory }
            )
            return@PullToRefreshBox
        }
        when {
            date == null -> {
                ReportHistoryDateList(
                    dates = history.dates,
                    listState = dateListState,
                    palette = palette,
                    onSelected = remember(model) { model::chooseIlliquidsHistoryDate },
                    counts = { count -> stringResource(R.string.report_history_checked_count, count) }
                )
            }
            day == null -> {
                ReportHistoryMessage(
                    text = "Нет отчётов",
                    palette = palette
                )
            }
            day.stores.isEmpty() -> {
                ReportHistoryMessage(
                    text = "Нет отчётов",
                    palette = palette
                )
            }
            history.showPositions -> {
                val timelines = remember(day, history.store, period) {
                    // A period supplies multi-entry timelines. Without one, each day position
                    // becomes a one-entry timeline. A null store keeps every store.
                    val base = period?.positions ?: day.positions.map { IlliquidsHistoryTimeline(listOf(it)) }
                    base.filter { history.store == null || it.latest.store == history.store }
                }
                val baseItems = remember(timelines, history.filter, period, history.salesByStore, date.iso) {
                    // Sorted by quantity up to the period end, descending, then by the unbounded
                    // quantity, descending, then by article ascending, so rows with equal numbers
                    // keep a stable order.
                    timelines.filter { history.filter.matches(it.latest.historyPosition()) }.map { it to it.latest.historyQuantity(history.salesByStore, date.iso, period?.through) }.sortedWith(compareByDescending<Pair<IlliquidsHistoryTimeline, Double>> { it.second }.thenByDescending { it.first.latest.historyQuantity(history.salesByStore, date.iso, null) }.thenBy { it.first.latest.article })
                }
                // The sold-only filter is applied outside remember and after baseItems, so the
                // filter bar below still sees quantities for every matching row.
                val items = if (history.onlySold) baseItems.filter { it.second > 0.0 } else baseItems
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    ArchiveHistoryPositionHeader(
                        title = title,
                        subtitle = dateLabel ?: date.label,
                        status = if (history.periodLoading) "…" else "${items.size}/${timelines.size}",
                        palette = palette,
                        onBack = onBack,
                        onClose = remember(model) { { model.closeIlliquidsHistory(true) } }
                    )
                    ReportHistoryFilters(
                        quantities = baseItems.map { it.second },
                        onlySold = history.onlySold,
                        snapshotAvailable = history.showPeriod,
                        periodLoading = history.periodLoading,
                        periodFailed = history.periodFailed,
                        filter = history.filter,
                        palette = palette,
                        quickVisible = timelines.count { IlliquidsFilter.WithPhoto.matches(it.latest.historyPosition()) },
                        fullVisible = timelines.count { IlliquidsFilter.WithoutPhoto.matches(it.latest.historyPosition()) },
                        onToggleOnlySold = remember(model) { model::toggleIlliquidsHistoryOnlySold },
                        onTogglePeriod = remember(model) { model::toggleIlliquidsHistoryPeriod },
                        onFilterChanged = remember(model, history) { { filter: IlliquidsFilter -> model.selectIlliquidsHistoryFilter(if (history.showPeriod) 1 else 0, filter) } }
                    )
                    ArchiveOccurrencesNotice(
                        state = occurrences,
                        dark = palette.dark
                    )
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        listState,
                        PaddingValues(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 30.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (items.isEmpty()) item {
                            Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                                Text("Нет позиций", color = palette.muted, fontSize = 15.sp)
                            }
                        }
                        // Each key joins showPeriod, store and article with a unit separator so
                        // the parts cannot run together. Compose requires keys to be unique within
                        // the list, so one store and article pair may appear only once per view.
                        items(items.size, key = { "${history.showPeriod}\u001f${items[it].first.latest.store}\u001f${items[it].first.latest.article}" }) { n ->
                            history.IlliquidsHistoryItem(
                                item = items[n],
                                occurrences = occurrences,
                                model = model,
                                date = date,
                                palette = palette,
                                subtitle = subtitle
                            )
                        }
                    }
                }
            }
            else -> {
                val statsByStore = remember(day, positions) { positions.groupBy { it.store }.mapValues { ReportStoreStats(it.value) } }
                val summary = remember(positions) { ReportStoreStats(positions) }
                // Today is read on every composition and is part of the key below, so impacts are
                // recomputed once the day rolls over.
                val today = culinaryDay()
                val storeImpacts = remember(day, history.salesByStore, date.iso, today) {
                    // Stores without a sales entry get no impact, which makes storeImpacts smaller
                    // than day.stores.
                    day.positions.filter { history.salesByStore.containsKey(it.store) }
                        .groupBy { it.store }
                        .mapValues { (code, checks) ->
                            archiveStoreSalesImpact(
                                positions = checks.map(IlliquidsCheck::archiveReportRow),
                                sales = history.salesByStore[code],
                                day = date.iso,
                                today = today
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
                        // The photo counts come from the day's store summaries. The other figures
                        // come from the position rows.
                        val allStats = summary.copy(
                            withPhoto = day.stores.sumOf { it.withPhoto },
                            withoutPhoto = day.stores.sumOf { it.withoutPhoto }
                        )
                        ReportStoreOverviewCard(
                            title = "Все", stats = allStats, dark = palette.dark,
                            storeChip = true,
                            onSelectStore = remember(model) { { f: IlliquidsFilter -> model.selectIlliquidsHistoryStore(null, f) } },
                            complete = day.stores.count { statsByStore[it.code]?.complete == true } to day.stores.size,
                            onToggle = remember(model) { { model.selectIlliquidsHistoryStore(null) } },
                            accentStart = true,
                            salesImpact = if (storeImpacts.size == day.stores.size) {
                                // The fold starts from an empty impact, so all store impacts are
                                // added with plus.
                                storeImpacts.values.fold(ArchiveStoreSalesImpact(), ArchiveStoreSalesImpact::plus)
                            } else {
                                null
                            }
                        )
                    }
                    LazyColumn(
                        Modifier.weight(1f).fillMaxWidth(),
                        dayListState,
                        PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        historyStoreItems(day, palette, statsByStore, history, storeImpacts, date, model)
                    }
                }
            }
        }
    }
}
