package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Toggling off shows only unchecked rows rather than clearing the filter.
 */
private fun selectIlliquidsFilterToggle(model: SessionViewModel, allSelected: Boolean) {
    model.selectIlliquidsFilter(if (allSelected) IlliquidsFilter.All else IlliquidsFilter.Unchecked)
}

private fun selectIlliquidsNoSalesFilter(
    model: SessionViewModel,
    illiquids: SessionScreen.Illiquids,
    selected: NoSalesFilter,
) {
    // Any other value maps to All, which always clears the filter.
    val filter = when (selected) {
        NoSalesFilter.WithPhoto -> IlliquidsFilter.WithPhoto
        NoSalesFilter.WithoutPhoto -> IlliquidsFilter.WithoutPhoto
        else -> IlliquidsFilter.All
    }
    // Selecting the active filter again resets it.
    model.selectIlliquidsFilter(if (illiquids.filter == filter) IlliquidsFilter.All else filter)
}

@Composable
private fun BoxScope.illiquidsPullToRefreshContent(
    illiquids: SessionScreen.Illiquids,
    overview: IlliquidsOverview?,
    rowsByStore: Map<String, List<IlliquidsPosition>>,
    rawRows: List<IlliquidsPosition>,
    listState: LazyListState,
    filteredRows: List<IlliquidsPosition>,
    textColor: Color,
    nameUk: Boolean,
    model: SessionViewModel,
    directoryListState: LazyListState,
) {
    // The spinner shows only on the first load; once an overview exists, a refresh keeps the
    // current content on screen.
    val loading = illiquids.loading && overview == null
    when {
        loading ->
            androidx.compose.material3.CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
            )
        // The directory needs an overview; without one the flat row list below is shown instead,
        // even when the directory is requested.
        illiquids.showingDirectory && overview != null -> {
            // Keyed on the map, so stats are rebuilt only when the grouped rows change, not on
            // every recomposition.
            val storeStats = remember(rowsByStore) {
                rowsByStore.mapValues { ReportStoreStats(it.value) }
            }
            val totals = remember(rawRows) { ReportStoreStats(rawRows) }
            // A store with no rows has no stats entry and counts as incomplete, so progress reads
            // e.g. 3 to 5 when two stores lack rows or are unfinished.
            val completedStores = overview.stores.count { storeStats[it.code]?.complete == true }
            val session = illiquids.analytics.home.session
            Column {
                ReportStoreOverviewCard(
                    organizationName = session.organizationName,
                    totals = totals,
                    nameUk = nameUk,
                    deliveryAlert = true,
                    progress = completedStores to overview.stores.size,
                    modifier = Modifier.padding(
                        start = 12.dp,
                        top = 8.dp,
                        end = 12.dp,
                        bottom = 14.dp,
                    ),
                    onFilterSelected = remember(model) {
                        { filter: IlliquidsFilter ->
                            if (filter == IlliquidsFilter.WithPhoto) {
                                // The photo filter opens the gallery across all stores instead of
                                // filtering the list; other filters apply with no store chosen.
                                model.openIlliquidsGallery(null)
                            } else {
                                model.selectIlliquidsStore(null, filter)
                            }
                        }
                    },
                )
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = directoryListState,
                    contentPadding = PaddingValues(
                        start = 12.dp,
                        end = 12.dp,
                        bottom = 30.dp,
                    ),
                ) {
                    illiquidsLazyContent(overview, nameUk, storeStats, session, model, textColor, this)
                }
            }
        }
        else ->
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(
                    start = 12.dp,
                    top = 4.dp,
                    end = 12.dp,
                    bottom = 30.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The placeholder fills the list viewport and tells "nothing loaded" apart from
                // "filter excluded everything".
                if (filteredRows.isEmpty()) {
                    item {
                        Box(
                            modifier = Modifier.fillParentMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            IlliquidText(
                                stringResource(
                                    if (rawRows.isEmpty()) R.string.illiquids_no_items
                                    else R.string.illiquids_no_matches,
                                ),
                                textColor,
                                15,
                            )
                        }
                    }
                }
                // Keys must be unique, so rows must not repeat a store and article pair.
                items(
                    filteredRows,
                    // Store and article joined by a unit separator give a stable item key.
                    key = { position -> listOf(position.store, position.article).joinToString("\u001f") },
                ) { position ->
                    illiquidsItemContent(
                        position = position,
                        illiquids = illiquids,
                        overview = overview,
                        nameUk = nameUk,
                        model = model,
                    )
                }
            }
    }
}
