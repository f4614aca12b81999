/*
 * Shows one catalog subgroup as a searchable product list, with a toolbar, a rank line, and pop-up
 * sheets for filters, sorting, product actions and price comparison. The group's data comes in as
 * a parameter, and user actions go back out as calls on SessionViewModel. Local state only tracks
 * which sheet or overlay is open and the last list revision that was positioned. A launched effect
 * moves the list once for each revision, after loading and updating have both finished.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun CatalogSubgroupScreen(group: CatalogSubgroup, displayedStore: String?, assignedStore: String?, metrics: Set<CatalogStoreField>, insets: PaddingValues, model: SessionViewModel, videoChat: (() -> Unit)?, note: ((CatalogProduct, ArchiveOutput) -> Unit)?, subgroupSearch: Boolean = false) {
    val palette = TaskPalette(artDarkTheme())
    // This is -1 when the highlighted product is not in the list and 0 when it is the first row,
    // so neither case needs a centring scroll.
    val highlightedIndex = group.items.indexOfFirst { it.product.id == group.highlightedId }
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    // Holds the last listRevision that was handled and is saveable, so recreation does not scroll
    // again; null means the list has not been positioned yet.
    val entryEnd = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableStateOf<Int?>(null) }
    // Once per list revision: back to the top after a change, or centre the highlighted product on first show.
    androidx.compose.runtime.LaunchedEffect(group.loading, group.updating, group.listRevision) {
        // Waits until the list is stable, because scrolling a list that is loading or updating
        // would be undone by the change that follows.
        if (group.loading || group.updating) return@LaunchedEffect
        if (entryEnd.value == group.listRevision) return@LaunchedEffect
        // Non-null but different means the list changed after it was first shown, so it returns to
        // the top instead of jumping to the highlight.
        if (entryEnd.value != null) { listState.scrollToItem(0); entryEnd.value = group.listRevision; return@LaunchedEffect }
        if (group.query.isNotBlank() || highlightedIndex <= 0) { entryEnd.value = group.listRevision; return@LaunchedEffect }
        listState.scrollToItem(highlightedIndex)
        val layout = listState.layoutInfo
        val row = layout.visibleItemsInfo.firstOrNull { it.index == highlightedIndex }
        // Moves the row's middle to the viewport's middle, e.g. a viewport from 0 to 1000 gives a
        // centre of 500, and a row at offset 800 with size 100 gives scrollBy(350); if the row is
        // not among the visible items, it stays at the scrollToItem position.
        if (row != null) { val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2f; listState.scrollBy(row.offset + row.size / 2f - center) }
        entryEnd.value = group.listRevision
    }
    val filtersOpen = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val sortOpen = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Keyed on the query, so a new query clears the selected product and the open price sheet; the
    // pair carries a product id and a GraphicsLayer for the overlay.
    val selectedId = androidx.compose.runtime.remember(group.query) { androidx.compose.runtime.mutableStateOf<Pair<String, GraphicsLayer>?>(null) }
    val priceId = androidx.compose.runtime.remember(group.query) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val keyboard = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    val focus = androidx.compose.ui.platform.LocalFocusManager.current
    // Clears focus first and then hides the keyboard; it is rebuilt only when either controller
    // changes.
    val clearFocus = androidx.compose.runtime.remember(focus, keyboard) { { focus.clearFocus(); keyboard?.hide(); Unit } }
    val count = stringResource(R.string.catalog_result_count, group.items.size)
    Column(modifier = Modifier.fillMaxSize().background(palette.page).padding(insets).semantics { contentDescription = group.name }) {
        Box(Modifier.padding(horizontal = 16.dp)) { CatalogToolbar(group.query, group.filters.count + 1, palette, { model.setCatalogSubgroupQuery(it) }, { model.closeSearch() }, { model.homeFromProductSearch() }, { filtersOpen.value = true }, { sortOpen.value = true }, clearFocus, true, displayedStore?.let { "$count • $it" } ?: count) }
        if (!group.loading && highlightedIndex >= 0) CatalogSubgroupRank(group.name, highlightedIndex, group.items.size, palette)
        when {
            group.loading -> CatalogLoadingCards(palette.dark)
            // A group message takes precedence; otherwise a trimmed query shorter than 2
            // characters shows no_data, so "a" gives no_data and "ab" gives no_products.
            group.items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(stringResource(group.message ?: if (group.query.trim().length < 2) R.string.no_data else R.string.no_products), color = palette.muted, fontFamily = storefrontFont) }
            else -> LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(12.dp, 0.dp, 12.dp, 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { items(group.items.size, key = { group.items[it].product.id }) { CatalogSubgroupRow(group.items[it], group, displayedStore, assignedStore, clearFocus, model, palette, selectedId, priceId, subgroupSearch) } }
        }
    }
    if (filtersOpen.value) CatalogFiltersSheet(group.filters, metrics, group, { filters, facet -> model.catalogSubgroupFilterOptions(filters, facet) }, { model.filterCatalogSubgroup(it) }, { filtersOpen.value = false }, group.name)
    // The sort dialog closes itself before asking the model to apply the chosen sort.
    if (sortOpen.value) CatalogSortDialog(group.sort, assignedStore != null, { sortOpen.value = false }, { sortOpen.value = false; model.sortCatalogSubgroup(it) })
    // Looks up the selected id in the current items, so if that product is gone the overlay
    // receives null.
    val selectedProduct = selectedId.value?.let { (id, layer) -> group.items.firstOrNull { it.product.id == id }?.let { it.product to layer } }
    CatalogProductActionOverlay(selectedProduct, palette, model, videoChat, note, close = { selectedId.value = null })
    // The second lookup cannot fail, because the first one already found a matching item with a
    // comparison.
    priceId.value?.let { id -> group.items.firstOrNull { it.product.id == id }?.card?.comparison?.let { comparison -> CatalogPriceSheet(comparison, group.items.first { it.product.id == id }.product.unit, palette) { priceId.value = null } } }
}
