/*
 * Renders one row of a lazy no-sales archive list. It builds sale rows for the latest report's
 * product and store, then shows a report card with date markers. Checked dates combine the
 * timeline's own checks with occurrence results for the same store and product. Selecting any of
 * those dates calls inspect, which passes the matching check (or null) and the card's last
 * measured height to the view model. Checked dates with no sales day of their own get extra
 * scrollable buttons below the card.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the list data and UI dependencies, and each invoke call draws the item at one index, so
 * that index must lie within items.
 */
class NoSalesArchiveItemContent(
    private val items: List<Pair<NoSalesArchiveTimeline, *>>,
    private val screen: SessionScreen.NoSalesHistory,
    private val occurrences: ArchiveOccurrencesUi,
    private val model: SessionViewModel,
    private val date: ReportHistoryDate,
    private val assignedStore: String?,
    private val palette: TaskPalette,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Only the timeline half of each pair is used, and the second component is ignored.
        val (timeline, _) = items[index]
        val latest = timeline.latest
        val product = screen.catalogProducts[latest.row.productId]
        // Rows are recomputed only when the sales data, product, product id or store change.
        val rows = remember(screen.salesByStore, product, latest.row.productId, latest.report.store) {
            archiveSalesRows(screen.salesByStore, latest.row.productId, latest.report.store, product)
        }
        // If two checks share the same date, associateBy keeps the last one.
        val checksByDate = timeline.checks.associateBy { it.report.isoDate }
        // The set union drops duplicate dates, and when the occurrence state or its results are
        // null only the timeline's own check dates remain.
        val checkedDates = checksByDate.keys + occurrences.state?.results?.dates(latest.report.store, latest.row.productId).orEmpty()
        val density = LocalDensity.current
        // This stays null until the card is first measured, so inspect passes null if it runs
        // before layout.
        val cardHeight = remember { mutableStateOf<Dp?>(null) }
        // Keyed on checksByDate and latest so the lambda sees current checks, while cardHeight is
        // read when the lambda runs rather than when it is created.
        val inspect: (String) -> Unit = remember(model, checksByDate, latest) {
            { iso -> model.inspectNoSalesArchive(latest, checksByDate[iso], cardHeight.value) }
        }
        val salesMarkers = ReportSalesMarkers(date.iso, checkedDates, inspect)
        // When rows is null no date counts as a sale day, so every checked date becomes an extra
        // button.
        val saleDays = (rows?.days ?: emptyList()).map { it.key }.toSet()
        Column {
            // With no store selected on the screen, the card is shown in store-picker mode.
            val isStorePicker = screen.store == null
            NoSalesReportCard(
                latest.row,
                null,
                false,
                null,
                true,
                latest.report.isoDate,
                false,
                null,
                { note -> model.saveNoSalesArchiveNote(latest, note) },
                salesMarkers,
                false,
                true,
                product,
                rows,
                isStorePicker,
                Modifier.onSizeChanged { cardHeight.value = with(density) { it.height.toDp() } },
                userAssignedStore = assignedStore,
                onOpenPhoto = archivePhotoAction(latest, model),
                saleDeliveredLabelOverride = latest.deliveredQuantityLabel,
            )
            if (screen.showPeriod) {
                // A null userName leaves the label ending with the separator.
                val period = archiveChecksLabel(checksByDate.keys, latest.report.isoDate) + " · " + (latest.row.userName ?: "")
                Text(
                    text = period,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
                    color = palette.muted,
                    fontSize = 13.sp,
                    fontFamily = storefrontFont,
                    letterSpacing = 0.sp,
                    lineHeight = 16.sp,
                )
            }
            // Checked dates that have no sales day of their own get a button of their own.
            val extraDates = (checkedDates - saleDays).sorted()
            // When every checked date is also a sale day, no button row is drawn.
            if (extraDates.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    for (iso in extraDates) {
                        // These buttons are never shown as selected, and a tap runs the same
                        // inspect as the card's markers.
                        ReportHistoryFilterButton(archiveDisplayDate(iso), false, palette) { inspect(iso) }
                    }
                }
            }
        }
    }
}
