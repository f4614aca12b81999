/*
 * Draws one entry of an illiquids history list. The class holds the list and screen state and is
 * invoked once per lazy-list index. For that index it looks up the timeline, its catalog product
 * and its sales rows, then draws the historical position and a muted summary line. The small
 * function objects below turn a date into its iso string, bind a fixed date to an open callback,
 * and map a list index to a key through a key function.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class IlliquidsHistoryItemContent(
    private val items: List<Pair<IlliquidsHistoryTimeline, *>>,
    private val screen: SessionScreen.IlliquidsHistory,
    private val occurrences: ArchiveOccurrencesUi,
    private val model: SessionViewModel,
    private val date: ReportHistoryDate,
    private val palette: TaskPalette,
    private val assignedStore: String?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Only the first component of the pair is read; the second is ignored.
        val (timeline) = items[index]
        val product = screen.catalogProducts[timeline.latest.article]
        // Sales rows are recomputed only when the sales data, the product, or the latest check's
        // article or store changes.
        val rows = remember(screen.salesByStore, product, timeline.latest.article, timeline.latest.store) {
            archiveSalesRows(screen.salesByStore, timeline.latest.article, timeline.latest.store, product)
        }
        // If several checks share a day, associateBy keeps the last one.
        val checksByDay = timeline.checks.associateBy { it.day }
        // Marked dates are the check days plus the occurrence dates for the latest store and
        // article; a null occurrence state or result adds none.
        val markedDates = checksByDay.keys +
            (occurrences.state?.results?.dates(timeline.latest.store, timeline.latest.article) ?: emptySet())
        val density = LocalDensity.current
        // Holds the measured height of the position block in dp; it stays null until the first
        // size change.
        val positionHeight = remember { mutableStateOf<Dp?>(null) }
        // A marked day's check opens nowhere yet (its popup, ReportHistoryCheckPopup.2, is out).
        val markers = ReportSalesMarkers(date.iso, markedDates)
        Column {
            HistoricalIlliquidsPosition(
                timeline.latest.historyPosition(),
                palette,
                screen.analytics.home.session.profile.organization,
                model,
                assignedStore,
                markers,
                screen.store == null,
                product,
                rows,
                Modifier.onSizeChanged(
                    remember(density) {
                        { size: IntSize -> positionHeight.value = with(density) { size.height.toDp() } }
                    }
                ),
            )
            val latest = timeline.latest
            val checksLabel = archiveChecksLabel(checksByDay.keys, latest.day)
            // A missing network value shows a dash; a missing manager or check time leaves an
            // empty slot between the separators.
            Text(
                checksLabel +
                    " \u00b7 \u0421\u0421\u0420 \u0441\u0435\u0442\u0438 \u043f\u0440\u0438 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0439 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0435: " +
                    (latest.networkSsr ?: "\u2014") + " \u00b7 " + (latest.manager ?: "") + " \u00b7 " +
                    (latest.checkedAt ?: ""),
                modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 4.dp),
                color = palette.muted,
                fontSize = 13.sp,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

internal object IlliquidsHistoryDateIso : (ReportHistoryDate) -> String {
    override fun invoke(value: ReportHistoryDate): String = value.iso
}

internal class ReportHistoryDateOpenAction(
    private val open: (ReportHistoryDate) -> Unit,
    private val day: ReportHistoryDate,
) : () -> Unit {
    /**
     * Each call opens the same day that was bound at construction.
     */
    override fun invoke() {
        open(day)
    }
}

internal object ReportHistoryDateKey : (Any?) -> Any? {
    /**
     * Every item, including null, maps to a null key.
     */
    override fun invoke(item: Any?): Any? = null
}

internal class IndexedItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the bounds of items throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
