/*
 * Backs a storefront map screen with thin wrappers over Compose MutableState holders that the
 * caller creates and passes in. Search submission finds an element in the map document and hands
 * the caller a focused transform, or raises a not-found flag. The menu builder gives each cell its
 * actions, which close the menu and then either call the view model or store the cell id in the
 * create or task holder. Saving a storefront or queueing a task clears that same holder again.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.stringResource

// State accessors and handlers used by StorefrontMapScreen.
private fun mapSize(state: MutableState<Size>) = state.value
/**
 * Each setter writes the holder's value with no check, so Compose readers of that holder see the
 * change like any direct assignment.
 */
private fun setMapSize(state: MutableState<Size>, value: Size) { state.value = value }
private fun zoomLevel(state: MutableState<Float>) = state.value
private fun setZoomLevel(state: MutableState<Float>, value: Float) { state.value = value }
private fun panX(state: MutableState<Float>) = state.value
private fun setPanX(state: MutableState<Float>, value: Float) { state.value = value }
private fun panY(state: MutableState<Float>) = state.value
private fun setPanY(state: MutableState<Float>, value: Float) { state.value = value }

private fun searchQuery(state: MutableState<String>) = state.value
private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }
private fun searchExpanded(state: MutableState<Boolean>) = state.value
private fun setSearchExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun filterPanelShown(state: MutableState<Boolean>) = state.value
private fun setFilterPanelShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun filter(state: MutableState<StorefrontMapFilter>) = state.value
private fun foundId(state: MutableState<Int?>) = state.value
private fun setFoundId(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun selectedId(state: MutableState<Int?>) = state.value
private fun notFoundShown(state: MutableState<Boolean>) = state.value
private fun setNotFoundShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun dialogCellId(state: MutableState<Int?>) = state.value
private fun createCellId(state: MutableState<Int?>) = state.value
private fun setCreateCellId(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun taskCellId(state: MutableState<Int?>) = state.value
private fun setTaskCellId(state: MutableState<Int?>, value: Int?) { state.value = value }
/**
 * Holds the done flag paired with the cell label that queueTask writes.
 */
private fun pendingPair(state: MutableState<Pair<Boolean, String>>) = state.value
private fun setPendingPair(state: MutableState<Pair<Boolean, String>>, value: Pair<Boolean, String>) { state.value = value }

// Centres the map on the element matching the search query, or flags that nothing matched.
private fun submitSearch(
    document: StorefrontMapDocument?,
    transform: StorefrontMapTransform?,
    focusManager: FocusManager,
    onTransform: (StorefrontMapTransform) -> Unit,
    query: MutableState<String>,
    size: MutableState<Size>,
    notFound: MutableState<Boolean>,
    found: MutableState<Int?>,
) {
    // The search is skipped with no feedback if the document or transform is missing, the query is
    // blank, or the map size is still Size.Zero, since focus needs a measured size.
    if (document != null && transform != null && searchQuery(query).isNotBlank() && mapSize(size) != Size.Zero) {
        val element = document.find(searchQuery(query))
        // Focus is cleared on both a match and a miss, but not when the guard above skips the
        // search.
        focusManager.clearFocus()
        // A miss only raises the flag; the previous found id stays, and nothing here lowers the
        // flag again.
        if (element == null) setNotFoundShown(notFound, true)
        else {
            // The new transform comes from the element rect, the current transform and the map
            // size; it is passed to the caller rather than stored here.
            onTransform(StorefrontMapTransform.focus(element.rect, transform, mapSize(size)))
            setFoundId(found, element.id)
        }
    }
}

@Composable
private fun searchBar(colors: StorefrontColors, onClose: () -> Unit, state: MutableState<String>) {
    StorefrontSearch(
        query = searchQuery(state),
        placeholder = R.string.storefront_map_search,
        colors = colors,
        modifier = Modifier,
        onClose = onClose,
        onQueryChange = { setSearchQuery(state, it) },
    )
}

private fun confirmAction(
    submit: () -> Unit,
    state: MutableState<Boolean>,
    searchQuery: MutableState<String>,
) {
    // With the search collapsed a tap expands it, expanded with a blank query it collapses, and
    // expanded with a query such as "A12" it submits and stays expanded.
    if (searchExpanded(state) && searchQuery(searchQuery).isNotBlank()) submit()
    else setSearchExpanded(state, !searchExpanded(state))
}

@Composable
internal fun storefrontMapScreenActions(
    model: SessionViewModel,
    storefronts: SessionScreen.Storefronts,
    createCell: MutableState<Int?>,
    taskCell: MutableState<Int?>,
    cell: StorefrontMapCell,
    selected: Boolean = false,
    close: () -> Unit,
): List<StorefrontMenuAction> {
    val show = stringResource(R.string.storefront_show_list)
    val edit = stringResource(R.string.storefront_edit)
    val attach = stringResource(R.string.storefront_attach_photo)
    val create = stringResource(R.string.storefront_map_create_here)
    // A selected cell gets the short task label.
    val task = stringResource(if (selected) R.string.storefront_map_task_short else R.string.storefront_map_task)
    val mapped = cell.match
    // Creating needs directory rights and a cell that is not Checkout, and that is either unmapped
    // or mapped through viaBase.
    val canCreate = model.canManageStorefrontDirectory(storefronts)
        && cell.element.kind != StorefrontMapKind.Checkout
        && (mapped == null || mapped.viaBase)
    // The single create action lands in at most one spot: after the task entry for a selected
    // viaBase cell, or before it for an unmapped cell.
    val createAction = StorefrontMenuAction('\uf48a', create) {
        close()
        setCreateCellId(createCell, cell.element.id)
    }
    return buildList {
        // For a mapped, selected viaBase cell with every permission and no Flutter recovery, the
        // order is show, edit, attach, task, create.
        if (mapped != null) {
            val id = mapped.storefront.id
            add(StorefrontMenuAction('\uf6e8', show) {
                close()
                model.openStorefrontReport(id)
            })
            // Edit, attach and task are all left out when the storefronts were
            // recoveredFromFlutter, but show still appears.
            if (!storefronts.recoveredFromFlutter) add(StorefrontMenuAction('\uf37e', edit) {
                close()
                model.openStorefrontReport(id, true)
            })
            if (model.canAttachStorefrontPhotos && !storefronts.recoveredFromFlutter) add(StorefrontMenuAction('\uf3f5', attach) {
                close()
                model.openStorefrontAttachment(id)
            })
        }
        if (canCreate && mapped == null) add(createAction)
        if (model.canCreateStorefrontTask && !storefronts.recoveredFromFlutter) add(StorefrontMenuAction('\uf3fe', task) {
            close()
            setTaskCellId(taskCell, cell.element.id)
        })
        if (canCreate && selected && mapped != null) add(createAction)
    }
}

private fun saveStorefront(
    model: SessionViewModel,
    createCell: MutableState<Int?>,
    details: StorefrontDirectoryDetails,
) {
    // The create id is cleared before the save call, so the creation UI keyed on it closes
    // whatever the save does.
    setCreateCellId(createCell, null)
    model.saveStorefrontDirectoryEntry(null, details)
}

private fun queueTask(
    cell: StorefrontMapCell,
    taskCell: MutableState<Int?>,
    pending: MutableState<Pair<Boolean, String>>,
    done: Boolean,
) {
    setTaskCellId(taskCell, null)
    // The label is the element number, or the element name when the number is null.
    setPendingPair(pending, done to (cell.element.number ?: cell.element.name))
}
