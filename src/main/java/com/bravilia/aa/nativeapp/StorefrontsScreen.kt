/*
 * Renders the storefront area from one SessionScreen.Storefronts snapshot by choosing a single
 * main view: the editor, the floor-plan map, or a column with a header and a body. The body
 * depends on the snapshot's fields in a fixed order: loading, no stores, store list, entries of a
 * store, history, then the latest report. Overlays such as the export result, attachment sheet,
 * price tag flow, photo preview and attach notice are composed after the main view. They show on
 * top whatever branch is active. Actions go back through the model, which publishes a new
 * snapshot. Only the entries list keeps its own saveable state: which row's menu, directory sheet
 * or delete confirmation is open.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * SessionScreen.Storefronts in its plainest form, built from the area's parts: the stores to
 * choose from, a store's storefronts (or its floor plan), a storefront's latest report, its
 * history and versions, and the editor.
 */
@Composable
fun StorefrontsScreen(screen: SessionScreen.Storefronts, insets: PaddingValues, model: SessionViewModel) {
    // Colors are derived from the current dark-theme setting on every composition.
    val colors = StorefrontColors(artDarkTheme())
    val occupancy by model.mutableStorefrontOccupancy.collectAsState()
    // Occupancy counts only when its scope matches the screen's live scope. An occupancy left from
    // another scope, or none at all, yields an empty map, so no row shows as locked.
    val lockedBy = occupancy?.takeIf { it.scope == screen.liveScope }?.owners.orEmpty()
    val exported by model.storefrontExportResult.collectAsState()
    val store = screen.store
    // Back is handled here only while no editor is open. With the editor showing, this handler is
    // off, so back does not close the whole area from inside the editor.
    BackHandler(screen.editor == null) { model.closeStorefronts() }
    when {
        // The editor takes precedence over everything, including the map, as long as it is open.
        screen.editor != null -> StorefrontEditorScreen(screen, insets, colors, model, model::openStorefrontPriceTag)
        // The map needs a chosen store, the map flag and no selected storefront. Selecting a
        // storefront therefore falls through to the column even with the flag still set.
        store != null && screen.map && screen.selected == null -> StorefrontMapScreen(screen, store, lockedBy, colors, insets, model)
        else -> Column(Modifier.fillMaxSize().background(colors.background).padding(insets)) {
            val selected = screen.selected
            val history = screen.history
            Box(Modifier.padding(horizontal = 16.dp)) {
                // The title falls back from the storefront's name to the store's title to the
                // generic title. The store's title becomes the subtitle only once a storefront is
                // selected.
                NoSalesReportHeader(
                    selected?.name ?: store?.title ?: stringResource(R.string.storefront_title),
                    '\uf704',
                    if (selected != null) store?.title else null,
                    model::closeStorefronts,
                    model::leaveStorefronts,
                )
            }
            // The offline line sits above every body branch, including the spinner.
            if (screen.offline) Text(stringResource(R.string.offline), color = colors.secondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
            // The order of these cases matters: loading hides everything, and a missing store is
            // checked before a missing selection.
            when {
                // While loading, the spinner replaces the whole body.
                screen.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // With no store chosen and no stores listed, the screen's message is shown,
                // falling back to the unavailable text.
                store == null && screen.stores.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(screen.message ?: R.string.storefront_unavailable), color = colors.secondary)
                }
                store == null -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The row content is built once per list composition. Store codes serve as
                    // keys, so they must be unique, because LazyColumn rejects duplicate keys.
                    val content = StorefrontStoreItemContent(screen, screen.stores, colors, model)
                    items(screen.stores.size, key = { screen.stores[it].code }) { content(this, it) }
                }
                // Once a store is chosen but no storefront is selected, its entries show, with the
                // locks filtered above.
                selected == null -> StorefrontEntries(screen, store, lockedBy, colors, model)
                // An open history view wins over the report for the selected storefront.
                history != null -> StorefrontHistory(history, screen.offline, colors, model)
                else -> StorefrontReportView(screen, colors, model)
            }
        }
    }
    // Dismissing the export dialog clears the model's result, which removes the dialog on the next
    // composition.
    exported?.let { StorefrontExportDialog(it, colors) { model.storefrontExportResult.value = null } }
    screen.attachment?.let { StorefrontAttachmentSheet(it, colors, model) }
    screen.priceTag?.let { StorefrontPriceTagFlow(it, store?.code, colors, model) }
    // The preview caption joins the storefront name and the photo's date with " · ". With no
    // selection, the name part is empty and the caption starts with the separator.
    screen.history?.photo?.let { photo ->
        StorefrontPhotoPreview(photo, "${screen.selected?.name.orEmpty()} · ${storefrontDateLabel(photo.capturedAt)}", store?.code.orEmpty(), screen.offline, model)
    }
    // The notice counts as a success unless it overflowed; the message shows the total against
    // storefrontPhotoLimit.
    screen.attachNotice?.let { notice ->
        StorefrontResultDialog(
            message = stringResource(R.string.storefront_attach_count, notice.total, storefrontPhotoLimit),
            succeeded = !notice.overflow,
            colors = colors,
            close = model::closeStorefrontAttachment,
        )
    }
}

/**
 * Lists a store's storefronts and opens per-row overlays. Each overlay is driven by a saveable id:
 * an action menu, a directory sheet and a delete confirmation.
 */
@Composable
private fun StorefrontEntries(
    screen: SessionScreen.Storefronts,
    store: StorefrontStore,
    lockedBy: Map<String, String>,
    colors: StorefrontColors,
    model: SessionViewModel,
) {
    // mode holds the id of the entry whose action menu is open; null means no menu is open.
    val mode = rememberSaveable { mutableStateOf<String?>(null) }
    // menu holds the id of the entry whose directory sheet or info menu is open.
    val menu = rememberSaveable { mutableStateOf<String?>(null) }
    // deleting holds the id awaiting delete confirmation. Keeping the id rather than the entry
    // lets the state survive recreation via rememberSaveable.
    val deleting = rememberSaveable { mutableStateOf<String?>(null) }
    val mapNames = storefrontMapNames(store)
    Row(Modifier.padding(horizontal = 8.dp)) {
        // Both buttons take action objects built from the model rather than inline lambdas.
        TextButton(onClick = OpenStorefrontMapAction(model)) { Text(stringResource(R.string.storefront_map)) }
        TextButton(onClick = RefreshStorefrontsAction(model)) { ReportGlyph('\uf4c4', colors.accent, 18) }
    }
    screen.message?.let { Text(stringResource(it), color = colors.secondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
    // Rows are rebuilt only when the entries or the locks change. The state holders are passed as
    // objects, so the rows can write the open ids into them directly.
    val rows = remember(screen.entries, lockedBy) {
        StorefrontEntryItem(screen.entries, colors, lockedBy, mode, menu, model, mapNames)
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
        // Entry ids are the list keys and must be unique within the directory.
        items(screen.entries.size, key = { screen.entries[it].id }) { index -> with(rows) { Item(index) } }
    }
    // Each overlay looks its entry up by id in the current entries. If a refresh drops that entry,
    // the overlay simply stops showing, even though the id stays stored.
    screen.entries.firstOrNull { it.id == mode.value }?.let { entry ->
        StorefrontMenu(
            title = entry.name,
            colors = colors,
            onClose = { mode.value = null },
            actions = buildList {
                // Every action first clears mode, so the menu closes before the model navigates.
                add(StorefrontMenuAction('\uf6e8', stringResource(R.string.storefront_show_list)) {
                    mode.value = null
                    model.openStorefrontReport(entry.id)
                })
                // Edit and attach are left out for a directory recovered from the Flutter app, so
                // such entries can only be viewed.
                if (!screen.recoveredFromFlutter) add(StorefrontMenuAction('\uf37e', stringResource(R.string.storefront_edit)) {
                    mode.value = null
                    model.openStorefrontReport(entry.id, true)
                })
                // Attaching additionally requires the model's photo permission.
                if (model.canAttachStorefrontPhotos && !screen.recoveredFromFlutter) add(StorefrontMenuAction('\uf3f5', stringResource(R.string.storefront_attach_photo)) {
                    mode.value = null
                    model.openStorefrontAttachment(entry.id)
                })
            },
        )
    }
    screen.entries.firstOrNull { it.id == menu.value }?.let { entry ->
        if (model.canManageStorefrontDirectory(screen)) {
            // Delete does not delete directly. It swaps the open sheet for the confirmation by
            // moving the id from menu to deleting.
            StorefrontDirectorySheet(entry, colors, { menu.value = null }, delete = { menu.value = null; deleting.value = entry.id }) { details ->
                menu.value = null
                // Saving closes the sheet first, then hands the entry and the edited details to
                // the model.
                model.saveStorefrontDirectoryEntry(entry, details)
            }
        } else {
            StorefrontMenu(entry.name, colors, { menu.value = null }, emptyList(), note = entry.description)
        }
    }
    screen.entries.firstOrNull { it.id == deleting.value }?.let { entry ->
        StorefrontDeleteConfirmation(entry, colors, { deleting.value = null }) {
            deleting.value = null
            // Only confirming the dialog reaches the model's delete.
            model.deleteStorefrontDirectoryEntry(entry)
        }
    }
}

/**
 * Shows the selected storefront's latest report with its toolbar. It draws nothing when no
 * storefront is selected.
 */
@Composable
private fun StorefrontReportView(screen: SessionScreen.Storefronts, colors: StorefrontColors, model: SessionViewModel) {
    val selected = screen.selected ?: return
    val report = screen.report
    Row(Modifier.padding(horizontal = 8.dp)) {
        // Editing is hidden for a directory recovered from the Flutter app, the same as in the
        // entries menu.
        if (!screen.recoveredFromFlutter) TextButton(onClick = { model.openStorefrontReport(selected.id, true) }) { Text(stringResource(R.string.storefront_edit)) }
        // The history button always opens the Lists kind of history.
        TextButton(onClick = { model.openStorefrontHistory(selected.id, StorefrontHistoryKind.Lists) }) { ReportGlyph('\uf4b6', colors.accent, 18) }
        // Export is offered only when there is a report to export.
        if (report != null) TextButton(onClick = ExportStorefrontReportAction(model)) { Text(stringResource(R.string.storefront_export)) }
    }
    // Without a report, the screen's message is shown, falling back to the no-positions text, and
    // the item list is skipped.
    if (report == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(screen.message ?: R.string.storefront_no_positions), color = colors.secondary)
        }
        return
    }
    // listOfNotNull drops a missing author. A report with no author shows just the date label,
    // without a trailing separator.
    Text(
        listOfNotNull(storefrontDateLabel(report.timestamp), report.author).joinToString(" · "),
        color = colors.secondary,
        fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
    StorefrontItems(report.items, colors)
}

/**
 * Picks what a history view shows: a chosen version's items, the photo grid, an empty notice, or
 * the list of versions.
 */
@Composable
private fun StorefrontHistory(history: StorefrontHistoryView, offline: Boolean, colors: StorefrontColors, model: SessionViewModel) {
    val version = history.selected
    // A selected version wins even when the kind is Photos.
    when {
        version != null -> StorefrontItems(version.items, colors)
        history.kind == StorefrontHistoryKind.Photos -> StorefrontPhotoGrid(history.photos, offline, colors, model)
        // The empty notice applies only to the version list; an empty photo grid is left to the
        // grid itself.
        history.versions.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.storefront_no_positions), color = colors.secondary)
        }
        else -> LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val content = StorefrontHistoryItemContent(history, history.versions, colors, model)
            // Version ids are the list keys and must be unique.
            items(history.versions.size, key = { history.versions[it].id }) { content(this, it) }
        }
    }
}

@Composable
private fun StorefrontItems(items: List<StorefrontItem>, colors: StorefrontColors) {
    // An empty item list shows the no-positions notice instead of an empty list.
    if (items.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.storefront_no_positions), color = colors.secondary)
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Articles are the keys, so one article must not appear twice in a list.
        items(items.size, key = { items[it].article }) { StorefrontItemCard(items[it], colors) }
    }
}
