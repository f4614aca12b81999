package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun IlliquidsHistoryCard(
    selection: ArchiveHistoryCheckSelection,
    model: SessionViewModel,
    palette: TaskPalette,
    history: SessionScreen.IlliquidsHistory,
    s: String,
    check: IlliquidsCheck,
) {
    // The card can be null, so product, sales and archiveCard are passed as null rather than being
    // defaulted.
    val card = rememberArchiveCheckCard(selection.day, check.store, check.article, model)
    HistoricalIlliquidsPosition(
        position = check.historyPosition(),
        palette = palette,
        organization = history.analytics.home.session.profile.organization,
        model = model,
        s = s,
        markers = ReportSalesMarkers(selection.day, setOf(selection.day)),
        storeless = history.store == null,
        supplemental = card?.product,
        sales = card?.sales,
        archiveCard = card,
    )
}

/**
 * The name falls back to the article when productName is null; nnt, dayQuantity and evening are
 * always left null for history positions.
 */
private fun IlliquidsCheck.historyPosition() = IlliquidsPosition(
    store = store,
    article = article,
    name = productName ?: article,
    nnt = null,
    networkSsr = networkSsr,
    dayQuantity = null,
    evening = null,
    check = this,
)

/**
 * The quantity is counted from selectedDay through the given day for this check's store and
 * article.
 */
private fun IlliquidsCheck.historyQuantity(
    salesByStore: Map<String, NoSalesDailySales?>,
    selectedDay: String,
    through: String,
): Double = archiveHistoryQuantity(salesByStore, store, article, selectedDay, through)

/**
 * This reads the current value only, so callers see no later changes.
 */
private fun androidx.compose.runtime.MutableState<androidx.compose.ui.unit.Dp>.dpForHistory(): androidx.compose.ui.unit.Dp = value

private fun selectHistoryStore(model: SessionViewModel, history: SessionScreen.IlliquidsHistory, filter: IlliquidsFilter) {
    model.selectIlliquidsHistoryStore(history.store, filter)
}

private fun androidx.compose.foundation.lazy.LazyListScope.illiquidsDayItems(
    day: IlliquidsHistoryDay,
    palette: TaskPalette,
    stats: Map<String, ReportStoreStats?>,
    history: SessionScreen.IlliquidsHistory,
    salesByStore: Map<String, NoSalesDailySales?>,
    reportHistory: ReportHistoryDate,
    model: SessionViewModel,
) {
    item {
        // A store counts as complete only when its stats entry exists and reports complete;
        // missing or null stats count as incomplete.
        val complete = day.stores.count { stats[it.code]?.complete == true }
        ArchiveStoresHeading(palette.dark, day.stores.size, complete)
    }
    // Keys must be unique per store code, because LazyColumn throws on duplicate keys; the same
    // holds for days in the date list below.
    items(day.stores, key = { it.code }) { store ->
        IlliquidsStoreRow(store, stats, palette, history, salesByStore, reportHistory, model)
    }
}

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
    // The heading is still emitted for an empty list, and fillParentMaxSize centres the
    // placeholder in the visible viewport rather than wrapping its text.
    if (dates.isEmpty()) item {
        Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = "Нет отчётов",
                color = palette.ink,
                fontSize = 15.sp,
                fontFamily = storefrontFont,
            )
        }
    }
    // Day values must be unique across dates, since they serve as item keys.
    items(dates, key = { it.day }) { date ->
        ReportDateRow(date, palette, reportCount, onOpen)
    }
}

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

@Composable
private fun ReportDateRow(date: ReportHistoryDate, palette: TaskPalette, reportCount: @Composable (Int) -> String, onOpen: (ReportHistoryDate) -> Unit) {
    // The arrow uses the accent colour only for complete dates; all other dates use the ink
    // colour.
    val tint = if (date.complete) palette.accent else palette.ink
    RecommendationPanel(
        modifier = Modifier.fillMaxWidth().clickable { onOpen(date) },
        shape = RoundedCornerShape(18.dp),
        containerColor = archiveElevatedFill(palette),
        borderColor = palette.group,
        padding = PaddingValues(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.25.dp)) {
                Text(
                    text = reportHeading(date.day),
                    color = palette.ink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = storefrontFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = reportCount(date.count),
                    color = palette.ink,
                    fontSize = 15.sp,
                    fontFamily = storefrontFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(12.dp))
            Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
        }
    }
}
