/*
 * Chooses one of several views from the NoSalesHistory screen state. Photos, when set, replace the
 * whole screen with the gallery. Otherwise a header is followed by loading, failure, the date
 * list, the store cards or one store's checks. Every tap goes back to the model (date, store and
 * filter, the two toggles, reload, close), which then supplies the next state; the only local
 * state is each check row's measured height. An inspection with an anchor check adds a dialog on
 * top.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

/**
 * The no-sales history: the report dates, then the chosen day's stores on their cards (the card's
 * camera opens the store's photos), then one store's checks under the filter chips (the sold toggle
 * keeps articles sold since that day; the period toggle shows the latest check of each article over
 * the 30 days, with a button per checked day that shows that day's check). A check opens its product.
 */
@Composable
internal fun NoSalesHistoryScreen(screen: SessionScreen.NoSalesHistory, model: SessionViewModel) {
    // Returning here skips the header, the lists and the BackHandler registered below.
    screen.photos?.let { photos ->
        ArchiveHistoryPhotoGallery(photos, WindowInsets.safeDrawing.asPaddingValues(), model)
        return
    }
    val dark = artDarkTheme()
    val colors = remember(dark) { ArchiveColors(dark) }
    // The back gesture closes the history through the model, the same as the ‹ button.
    BackHandler { model.closeNoSalesHistory() }
    val day = screen.date
    Column(Modifier.fillMaxSize().background(colors.background).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { model.closeNoSalesHistory() }) { Text("‹", color = colors.accent, fontSize = 22.sp) }
            // Joins the non-null parts: before a day is chosen only the title shows; with a day
            // and a store it reads title · day label · store.
            Text(
                listOfNotNull(stringResource(R.string.no_sales_history), day?.label, screen.store).joinToString(" · "),
                color = colors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
            )
            // Disabled while loading, so this button cannot start a second load.
            TextButton(onClick = model::reloadNoSalesHistory, enabled = !screen.loading) { Text(stringResource(R.string.archive_retry), color = colors.accent) }
        }
        if (day != null) {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HistoryChip(stringResource(R.string.no_sales_history_period), screen.showPeriod, colors, model::toggleNoSalesHistoryPeriod)
                HistoryChip(stringResource(R.string.no_sales_history_sold), screen.onlySold, colors, model::toggleNoSalesHistorySold)
                // The filter chips appear only with the positions shown. A tap reselects the
                // current store with that filter, and does nothing when no store is set.
                if (screen.showPositions) IlliquidsFilter.entries.forEach { filter ->
                    HistoryChip(stringResource(filter.label), screen.filter == filter, colors) { model.selectNoSalesHistoryStore(screen.store ?: return@HistoryChip, filter) }
                }
            }
        }
        when {
            // Branch order matters: loading is checked first, so a failed flag is not shown while
            // a load is running.
            screen.loading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = colors.accent) }
            screen.failed -> Text(stringResource(R.string.archive_detail_error), color = colors.alert, modifier = Modifier.padding(16.dp))
            // With no day chosen, each date reads as "label · count".
            day == null -> HistoryList(screen.dates, colors, { "${it.label} · ${it.count}" }) { model.selectNoSalesHistoryDate(it) }
            // Day chosen but positions not shown: the store cards, or the empty message when there
            // are none.
            !screen.showPositions -> if (screen.stores.isEmpty()) {
                Text(stringResource(R.string.no_sales_history_empty), color = colors.muted, modifier = Modifier.padding(16.dp))
            } else {
                // The card palette is built from the same dark flag as the archive colours, so
                // both themes match.
                val palette = TaskPalette(dark)
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(screen.stores.size) { index ->
                        with(NoSalesStoreItem(screen.stores, palette, model, screen, emptyMap(), day)) { invoke(index) }
                    }
                }
            }
            else -> {
                // The period view takes this store's timelines across the whole period. The day
                // view wraps each of the store's positions as a one-check timeline, so
                // PositionList gets the same shape either way.
                val latest = if (screen.showPeriod) {
                    screen.period?.positions.orEmpty().filter { it.latest.report.store == screen.store }
                } else {
                    screen.stores.firstOrNull { it.code == screen.store }?.positions.orEmpty().map { NoSalesArchiveTimeline(listOf(it)) }
                }
                // Both filters apply to each timeline's latest check. With onlySold, a position
                // whose archive quantity for the chosen day is 0.0 or less is dropped.
                val shown = latest.filter { timeline ->
                    noSalesArchiveMatches(screen.filter, timeline.latest.row) &&
                        (!screen.onlySold || timeline.latest.quantityInArchive(screen.salesByStore, day.iso, null) > 0.0)
                }
                PositionList(shown, screen, colors, model)
            }
        }
    }
    // The dialog appears only when the inspection has an anchor check. Dismissing it and its close
    // button both call closeNoSalesHistory.
    screen.inspection?.let { inspection ->
        val check = inspection.anchor ?: return@let
        AlertDialog(
            onDismissRequest = { model.closeNoSalesHistory() },
            confirmButton = { TextButton(onClick = { model.closeNoSalesHistory() }) { Text(stringResource(R.string.kitchen_close)) } },
            title = { Text(archiveDisplayDate(inspection.day)) },
            text = { Text(historyLine(check.row, screen.catalogProducts[check.row.productId]?.product?.name)) },
        )
    }
}

/** A store's checks; one opens its product. In the period view each checked day has its button. */
@Composable
private fun PositionList(shown: List<NoSalesArchiveTimeline>, screen: SessionScreen.NoSalesHistory, colors: ArchiveColors, model: SessionViewModel) {
    // An empty list shows the same empty message as the other views.
    if (shown.isEmpty()) {
        Text(stringResource(R.string.no_sales_history_empty), color = colors.muted, modifier = Modifier.padding(16.dp))
        return
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        items(shown) { timeline ->
            val position = timeline.latest
            // Kept per item slot, and items have no key, so the slot follows the list index. It
            // holds the row's height in dp as last measured, for InspectDayHistory.
            val height = remember { mutableStateOf(0.dp) }
            val density = LocalDensity.current
            Column(Modifier.fillMaxWidth().onSizeChanged { height.value = with(density) { it.height.toDp() } }) {
                Text(
                    historyLine(position.row, screen.catalogProducts[position.row.productId]?.product?.name),
                    color = colors.ink,
                    modifier = Modifier.fillMaxWidth().clickable { OpenNoSalesCatalog(model, position)(true) }.padding(vertical = 10.dp),
                )
                if (screen.showPeriod) {
                    // Maps each report's date to its check, skipping reports without isoDate. If
                    // two checks share a date, toMap keeps the later one in the list.
                    val checksByDay = timeline.checks.mapNotNull { check -> check.report.isoDate?.let { it to check } }.toMap()
                    val inspect = InspectDayHistory(model, checksByDay, position, height)
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The day keys are sorted ascending as strings, and each gets a chip that
                        // is never drawn as selected.
                        checksByDay.keys.sorted().forEach { iso ->
                            HistoryChip(archiveDisplayDate(iso), false, colors) { inspect(iso) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds up to three lines: product id and name (catalog name before the row's name), then the
 * showcase, price tag and availability values that are present, then check time and user. An empty
 * second or third line is dropped, so a row with only showcase 1 and no check data gives two
 * lines.
 */
@Composable
private fun historyLine(row: NoSalesWireRow, catalogName: String?): String = listOfNotNull(
    "${row.productId} ${catalogName ?: row.productName.orEmpty()}".trim(),
    listOfNotNull(
        row.showcase?.let { "${stringResource(R.string.no_sales_filter_showcase)} $it" },
        row.priceTag?.let { "${stringResource(R.string.no_sales_filter_price_tag)} $it" },
        row.availability?.let { "${stringResource(R.string.no_sales_card_availability)} $it" },
    ).joinToString(", ").takeIf(String::isNotEmpty),
    listOfNotNull(row.checkedAt, row.userName).joinToString(" · ").takeIf(String::isNotEmpty),
).joinToString("\n")

/**
 * A generic list that shows the empty message for no items. The line builder is composable, so it
 * can read string resources.
 */
@Composable
private fun <T> HistoryList(items: List<T>, colors: ArchiveColors, line: @Composable (T) -> String, onClick: (T) -> Unit) {
    if (items.isEmpty()) {
        Text(stringResource(R.string.no_sales_history_empty), color = colors.muted, modifier = Modifier.padding(16.dp))
        return
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        items(items) { item ->
            Text(line(item), color = colors.ink, modifier = Modifier.fillMaxWidth().clickable { onClick(item) }.padding(vertical = 10.dp))
        }
    }
}

/**
 * Selection swaps the text and background colours. The clip comes before background and clickable,
 * so both keep the rounded shape.
 */
@Composable
private fun HistoryChip(label: String, selected: Boolean, colors: ArchiveColors, onClick: () -> Unit) {
    Text(
        label,
        color = if (selected) colors.surface else colors.ink,
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(if (selected) colors.accent else colors.control)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
