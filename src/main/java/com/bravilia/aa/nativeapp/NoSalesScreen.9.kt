/*
 * Renders one store's no-sales report. The store's rows are ranked, paired with draft previews,
 * narrowed by search terms and then by the active filter. Rows occupied by another user are split
 * off into a short capped list, and the rest go into a pull-to-refresh lazy list. Ranking is
 * memoized on its inputs and search matching is memoized separately, so typing doesn't re-rank,
 * while the filter is applied on every recomposition. A one-shot scroll to a highlighted product
 * keeps running until the caller flips highlightShown through onHighlightShown.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The state and the list state come from the caller, and every user action goes back through
 * model; this function keeps no state of its own beyond remembered derived values.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun ReportContent(
    sales: SessionScreen.NoSales,
    storeCode: String,
    state: LazyListState,
    model: SessionViewModel,
    highlightShown: Boolean,
    onHighlightShown: () -> Unit,
) {
    // Terms are remembered on the trimmed query, so edits that only add or remove surrounding
    // spaces don't recompute them.
    val query = sales.query.trim()
    val searchTerms = remember(query) { noSalesReportSearchTerms(query) }
    // Only searchTerms.isNotEmpty() is a key, not the terms themselves, because ranking depends on
    // search only through pinChecked; typing more letters therefore reuses the ranking.
    val storePositions = remember(
        sales.rows,
        sales.activeProducts,
        sales.reportSortOrder,
        sales.drafts,
        sales.awaitingOtherStores,
        sales.home.session.profile,
        storeCode,
        searchTerms.isNotEmpty(),
    ) {
        // Each result is a pair of the original row and its preview; the preview applies any draft
        // for the row, including imported or conflicting ones, otherwise the pair holds the row
        // twice.
        NoSalesReport(sales.rows, sales.activeProducts)
            .rankedStoreRows(
                storeCode,
                sales.awaitingOtherStores,
                pinChecked = searchTerms.isEmpty(),
                sortOrder = sales.reportSortOrder,
                checkedAt = { row ->
                    // Imported or conflicting drafts don't override the row's check date.
                    val draft = sales.drafts[row.id]
                        ?.takeUnless { it.flutterImport != null || it.state == SYNC_CONFLICT_STATE }
                    when {
                        // resetsCheck outranks a draft check date, so a draft with both set yields
                        // null and the row ranks as unchecked.
                        draft?.resetsCheck == true -> null
                        draft?.checkedAt != null -> draft.checkedAt
                        else -> row.checkedAt
                    }
                },
            )
            .map { row -> row to (sales.drafts[row.id]?.preview(row, sales.home.session.profile) ?: row) }
    }
    // Search matches the original row (first), not its draft preview.
    val displayRows = remember(storePositions, searchTerms) {
        storePositions.filter { (row) -> row.matchesReportSearch(searchTerms) }
    }
    // The filter, unlike search, is tested against the preview, so a pending draft can move a row
    // in or out of a filter.
    val filteredRows = displayRows.filter { sales.filter.matches(it.second) }
    // A loading state is shown only when nothing has loaded yet; refreshing with rows already
    // present keeps the list visible.
    val initialLoadRunning = sales.refreshing && sales.rows.isEmpty()
    // partition keeps ranked order in both halves; a row counts as occupied when its positionId is
    // a key in sales.occupied.
    val (occupiedRefs, rows) = filteredRows.partition { (row) -> sales.occupied.containsKey(row.positionId) }

    val highlightedProduct = sales.highlightedProduct
    if (highlightedProduct != null && !highlightShown) {
        // The index is taken within rows, the unoccupied list, which matches LazyColumn item
        // indices because each row is one item there and the loading and empty cases never coexist
        // with rows.
        val highlightedIndex = rows.indexOfFirst { (row) -> row.productId == highlightedProduct }
        // Keyed on the index, so if the product is absent (-1) nothing happens, and the effect
        // relaunches once a refresh makes it appear.
        LaunchedEffect(highlightedIndex) {
            if (highlightedIndex >= 0) {
                state.scrollToItem(highlightedIndex)
                // The highlight is only marked shown after a real scroll, so a missing product
                // stays pending.
                onHighlightShown()
            }
        }
    }
    // Recomputed each recomposition in the default time zone; Locale.ROOT keeps the digits ASCII,
    // e.g. "2024-03-05".
    val todayIso = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 4.dp), contentAlignment = Alignment.TopStart) {
            // A missing overview or store falls back to showing the raw storeCode.
            val store = sales.overview?.stores?.firstOrNull { it.code == storeCode }
            val title = store?.title ?: storeCode
            val storeName = stringResource(R.string.no_sales_store_title_short, title)
            // The count covers filteredRows, occupied rows included, and is hidden during the
            // initial load.
            val count = reportPositionsLabel(filteredRows.size).takeUnless { initialLoadRunning }
            val branding = LocalOrganizationBranding.current
            // No branding or no primary color leaves actionColor null.
            val tertiaryActionColor = branding?.primary?.let(::Color)
            // pending counts every draft, while conflict is true if any single draft is in the
            // conflict state.
            NoSalesReportHeader(
                title = storeName,
                symbol = '\uf661',
                count = count,
                back = model::closeNoSales,
                home = model::leaveNoSales,
                queue = model::openNoSalesQueue,
                pending = sales.drafts.size,
                conflict = sales.drafts.values.any { it.state == SYNC_CONFLICT_STATE },
                offline = sales.offline,
                actionColor = tertiaryActionColor,
                maxTitleLines = 2,
            )
        }
        if (sales.search) {
            OutlinedTextField(
                value = sales.query,
                onValueChange = model::setNoSalesQuery,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
                label = { Text(stringResource(R.string.search)) },
                singleLine = true,
            )
        }
        if (!initialLoadRunning) {
            // The bar gets previews of all search matches before the filter is applied, so its
            // options reflect the searched set rather than the filtered subset.
            NoSalesFilterBar(displayRows.map { it.second }, sales.filter, model::toggleNoSalesFilter)
        }
        // The notice appears for every filter except All and offers a one-tap return to All.
        if (sales.filter != NoSalesFilter.All) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, bottom = 6.dp),
            ) {
                val filterLabel = stringResource(sales.filter.label).lowercase(Locale.ROOT)
                // A light or dark grey is picked by theme for the notice text.
                val accent = Color(
                    if (artDarkTheme()) 0xFFAEAEB2 else 0x993C3C43,
                )
                Text(
                    text = stringResource(R.string.no_sales_filter_active, filterLabel),
                    color = accent,
                    fontFamily = storefrontFont,
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.align(Alignment.CenterVertically),
                )
                Box(
                    modifier = Modifier
                        .heightIn(min = 32.dp)
                        .clickable(role = Role.Button) {
                            model.toggleNoSalesFilter(NoSalesFilter.All)
                        }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(NoSalesFilter.All.label),
                        color = Color(0xFF007AFF),
                        fontFamily = storefrontFont,
                        fontWeight = FontWeight.Medium,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
        // message holds a string resource id, shown as-is when present.
        sales.message?.let { Text(stringResource(it)) }
        if (sales.drafts.isNotEmpty()) {
            Text(stringResource(R.string.verification_pending_count, sales.drafts.size))
        }
        // One bar covers both the locking and the quick-note sending states.
        if (sales.locking || sales.quickNoteSending) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (occupiedRefs.isNotEmpty()) {
            // Occupied rows sit outside the pull-to-refresh area in a plain column capped at 200dp
            // with its own scroll, so they stay above the main list.
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .heightIn(max = 200.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                occupiedRefs.forEach { ref ->
                    val (row, preview) = ref
                    // A position missing from occupied shows an empty user.
                    val user = sales.occupied[row.positionId].orEmpty()
                    Box(contentAlignment = Alignment.TopStart) {
                        // The trailing true is passed only for occupied rows; the main list omits
                        // it.
                        NoSalesPositionRow(
                            sales,
                            row,
                            preview,
                            todayIso,
                            model,
                            state,
                            true,
                        )
                        // The overlay is drawn after the row and sized to it with matchParentSize,
                        // so it takes taps meant for the row and opens editInspection instead.
                        NoSalesOccupiedOverlay(user, Modifier.matchParentSize()) { model.editInspection(row) }
                    }
                }
            }
        }
        val refreshAction = stringResource(R.string.refresh_warehouse)
        // weight(1f) gives the list all height left under the header and status lines.
        PullToRefreshBox(
            isRefreshing = sales.refreshing,
            onRefresh = model::refreshNoSales,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .semantics(mergeDescendants = false) {
                    // The semantics block receives the receiver explicitly so the action list is
                    // built in a helper.
                    reportContentActions(this, sales, refreshAction, model)
                },
        ) {
            LazyColumn(
                state = state,
                contentPadding = PaddingValues(vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Loading wins over empty and empty over the list; positionId is the item key, so
                // duplicates in rows would make LazyColumn throw.
                when {
                    initialLoadRunning -> item {
                        NoSalesReportLoadingState()
                    }

                    // rows can be empty even though positions exist, when all of them are occupied
                    // or filtered out; the text depends on whether the search field is open, not
                    // on the query.
                    rows.isEmpty() -> item {
                        val emptyText = if (!sales.search) {
                            stringResource(R.string.no_sales_active_empty)
                        } else {
                            stringResource(
                                R.string.no_sales_search_empty
                            )
                        }
                        Text(
                            emptyText,
                            color = Color.Gray,
                            fontFamily = storefrontFont,
                            fontSize = 14.sp,
                            lineHeight = 18.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 10.dp, top = 16.dp, end = 10.dp),
                        )
                    }

                    else -> items(
                        rows,
                        key = { (row) -> row.positionId },
                        contentType = { "NoSalesRow" },
                    ) { ref ->
                        val (row, preview) = ref
                        // Each row gets the same todayIso and list state as the occupied rows
                        // above.
                        NoSalesPositionRow(
                            sales,
                            row,
                            preview,
                            todayIso,
                            model,
                            state,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun NoSalesOccupiedOverlay(user: String, modifier: Modifier, onOpen: () -> Unit) {
    // A Spacer draws nothing, so the overlay is invisible; merging descendants makes it one
    // accessible button node.
    Spacer(
        modifier = modifier
            .clickable(role = Role.Button, onClick = onOpen)
            .semantics(mergeDescendants = true) { },
    )
}

/**
 * Compared against draft state strings both to skip conflicting drafts for check dates and to flag
 * conflict in the header.
 */
private val SYNC_CONFLICT_STATE = "Conflict"

private fun reportContentActions(
    semantics: SemanticsPropertyReceiver,
    sales: SessionScreen.NoSales,
    refreshActionLabel: String,
    model: SessionViewModel,
) {
    // The refresh action is offered only while no refresh is running, so it can't be triggered
    // twice.
    if (!sales.refreshing) semantics.customActions = listOf(
        CustomAccessibilityAction(refreshActionLabel) {
            // Returning true reports the action as handled.
            model.refreshNoSales(); true
        },
    )
}
