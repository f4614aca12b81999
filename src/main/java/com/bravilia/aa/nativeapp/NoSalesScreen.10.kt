/*
 * Renders the no-sales report as a scrolling list, with a centered placeholder item only when a
 * finished refresh left no rows, followed by one item per displayed row, each keyed by its wire
 * row id and drawn by reportItemContent with the shared list state and view model.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.dp
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

@Composable
private fun BoxScope.reportContentPullToRefresh(
    state: LazyListState,
    sales: SessionScreen.NoSales,
    rows: List<NoSalesWireRow>,
    query: String,
    displayedRows: List<Pair<NoSalesWireRow, Int>>,
    rowLabel: String,
    model: SessionViewModel,
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Empty state only once a refresh has finished with no rows.
        if (!sales.refreshing && rows.isEmpty()) item {
            // fillParentMaxSize stretches the item to the list's viewport so the placeholder sits
            // mid-screen.
            Box(Modifier.fillParentMaxSize(), Alignment.Center) {
                NoSalesEmptyPositions(
                    filtered = sales.filter != NoSalesFilter.All,
                    searching = query.isNotBlank(),
                )
            }
        }
        // Row ids become item keys so scroll position follows rows across refreshes; LazyColumn
        // throws on duplicate keys, so ids must be unique.
        items(count = displayedRows.size, key = { displayedRows[it].first.id }) { i ->
            reportItemContent(displayedRows, sales, rowLabel, model, state, i)
        }
    }
}
