/*
 * Renders the storefront editor: a searchable list of the editor's positions with actions to scan,
 * add products, change faces and save. While a scan is active, the whole editor is replaced by
 * StorefrontScanScreen. Local UI state (search text, the article whose faces are being edited, and
 * which dialog or sheet is open) is held in rememberSaveable, while every data change is delegated
 * to SessionViewModel. The product picker loads the assortment once and filters it locally. The
 * faces dialog turns digit-only text into a Long of at least 1.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Builds the editor from screen and its editor. It disables all actions unless editing is
 * possible, and routes every exit through close so that unsaved changes ask for confirmation
 * first.
 */
@Composable
fun StorefrontEditorScreen(
    screen: SessionScreen.Storefronts,
    insets: PaddingValues,
    colors: StorefrontColors,
    model: SessionViewModel,
    printPrice: ((StorefrontItem) -> Unit)?
) {
    // Nothing is drawn when there is no editor or no selected storefront; these returns sit before
    // and between the remembered state calls.
    val editor = screen.editor ?: return
    var query by rememberSaveable { mutableStateOf("") }
    var editingArticle by rememberSaveable { mutableStateOf<String?>(null) }
    var showProducts by rememberSaveable { mutableStateOf(false) }
    var showScanConfirmation by rememberSaveable { mutableStateOf(false) }
    // Null means no unsaved-changes dialog; true or false records which exit to run once the user
    // confirms leaving.
    var leaveAfterConfirmation by rememberSaveable { mutableStateOf<Boolean?>(null) }
    val selected = screen.selected ?: return
    // An active scan takes over the screen entirely, and none of the editor's dialogs are shown.
    if (editor.scan != null) {
        StorefrontScanScreen(selected.name, editor.scan, insets, colors, model, printPrice)
        return
    }
    // Every action button is disabled while loading, while saving, or while a screen message
    // replaces the list.
    val editable = !screen.loading && !editor.saving && screen.message == null
    // Unsaved changes are confirmed first; switchStore decides between leaving and closing.
    fun close(switchStore: Boolean) {
        // While a save runs, back and both header actions are ignored; otherwise a dirty editor
        // opens the confirmation instead of leaving.
        if (editor.saving) return
        if (editor.dirty) leaveAfterConfirmation = switchStore
        else if (switchStore) model.leaveStorefronts() else model.closeStorefronts()
    }
    // Surrounding spaces are dropped, so " 123 " searches for "123"; an empty needle matches every
    // item because contains("") is true.
    val needle = query.trim()
    // Only the name match ignores case; article and barcode must match case exactly. For example,
    // "ab" finds name "Abc" but not article "AB1".
    val items = editor.items.filter {
        it.name.contains(needle, ignoreCase = true) || it.article.contains(needle) || it.barcode.contains(needle)
    }
    // System back behaves like the header's first action: it closes without switching store.
    BackHandler { close(false) }
    Column(
        modifier = Modifier.fillMaxSize().background(colors.background).padding(insets),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            // The first callback closes the storefront editor; the second leaves storefronts
            // entirely (close(true)).
            NoSalesReportHeader(
                selected.name,
                '\uf61c',
                stringResource(R.string.storefront_editing),
                { close(false) },
                { close(true) }
            )
        }
        if (screen.offline) Text(stringResource(R.string.offline), color = colors.secondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        if (screen.message == null && !screen.loading) {
            // The search field is hidden while loading or showing a message, but the remembered
            // query still filters the list once it returns.
            StorefrontSearch(query, R.string.storefront_item_search, colors, Modifier.padding(horizontal = 16.dp, vertical = 5.dp)) { query = it }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Scanning is not started directly; the button only opens a confirmation dialog.
            ArtLegendTarget(ArtLegendTip.Scan, Modifier.weight(1f)) {
                Button(
                    onClick = { showScanConfirmation = true },
                    enabled = editable,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.storefront_scan_products))
                }
            }
            val product = stringResource(R.string.storefront_add_product)
            TextButton(
                onClick = { showProducts = true },
                enabled = editable,
                modifier = Modifier.semantics { contentDescription = product }
            ) {
                Text(stringResource(R.string.storefront_add_product))
            }
        }
        // A spinner shows while loading; otherwise screen.message wins, then "no positions" for an
        // empty search, else "no matches", e.g. query "x" on a non-empty list.
        if (items.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                if (screen.loading) CircularProgressIndicator() else Text(stringResource(screen.message ?: if (needle.isEmpty()) R.string.storefront_no_positions else R.string.storefront_no_matches), color = colors.secondary)
            }
        } else LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // LazyColumn needs unique keys, so each article may appear only once in editor.items.
            // A row's callback stores the article to open the faces dialog.
            items(items.size, key = { items[it].article }) { index ->
                StorefrontItemRow(items[index], colors, printPrice, { editingArticle = it }, editable, model)
            }
        }
        // editor.error holds a string resource id that is shown just above the save button.
        editor.error?.let { Text(stringResource(it), color = colors.ink, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp)) }
        // Saving goes straight to the model; progress comes back through editor.saving, which
        // disables the actions and blocks closing.
        Button(
            onClick = model::saveStorefrontVersion,
            enabled = editable,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Text(stringResource(R.string.session_save))
        }
    }
    // The sheet is only composed while editable, and showProducts stays true, so the picker
    // reappears when editing is allowed again. Adding a product also closes the sheet.
    if (showProducts && editable) {
        StorefrontProductPicker(
            existing = editor.items,
            palette = colors,
            model = model,
            onClose = { showProducts = false },
            onAdd = {
                model.addStorefrontPosition(it)
                showProducts = false
            }
        )
    }
    // Confirming hides the dialog before asking the model to start a scan; once editor.scan is
    // set, the next composition shows the scan screen.
    if (showScanConfirmation) {
        AlertDialog(
            onDismissRequest = { showScanConfirmation = false },
            title = { Text(stringResource(R.string.storefront_scan_products)) },
            text = { Text(stringResource(R.string.storefront_scan_prepare)) },
            confirmButton = {
                TextButton(onClick = { showScanConfirmation = false; model.openStorefrontScan() }) {
                    Text(stringResource(R.string.report_continue))
                }
            },
            dismissButton = { TextButton(onClick = { showScanConfirmation = false }) { Text(stringResource(R.string.session_cancel)) } }
        )
    }
    // The item is looked up by article in the unfiltered list, so the dialog stays open when the
    // search changes. If the article no longer exists, nothing is shown even though editingArticle
    // stays set.
    editingArticle?.let { article ->
        editor.items.firstOrNull { it.article == article }?.let { item ->
            StorefrontFacesDialog(item, { editingArticle = null }) {
                editingArticle = null
                model.changeStorefrontFaces(item.article, it)
            }
        }
    }
    // Confirming runs the exit recorded by close and drops unsaved changes; cancelling only clears
    // the flag.
    leaveAfterConfirmation?.let { switch ->
        AlertDialog(
            onDismissRequest = { leaveAfterConfirmation = null },
            title = { Text(stringResource(R.string.storefront_unsaved_title)) },
            text = { Text(stringResource(R.string.storefront_unsaved_message)) },
            confirmButton = {
                TextButton(onClick = {
                    leaveAfterConfirmation = null
                    if (switch) model.leaveStorefronts() else model.closeStorefronts()
                }) { Text(stringResource(R.string.storefront_leave_without_saving)) }
            },
            dismissButton = { TextButton(onClick = { leaveAfterConfirmation = null }) { Text(stringResource(R.string.session_cancel)) } }
        )
    }
}

/**
 * Bottom sheet that loads the assortment through model.storefrontAssortment, once per model
 * instance, and shows at most 60 matches. Articles already in the editor are passed to each row,
 * and picking a product calls onAdd.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StorefrontProductPicker(
    existing: List<StorefrontItem>,
    palette: StorefrontColors,
    model: SessionViewModel,
    onClose: () -> Unit,
    onAdd: (StorefrontItem) -> Unit
) {
    // The value is null until the load finishes; afterwards it carries either a list, a denied
    // flag or a null value.
    val assortment by produceState<StorefrontRead<List<StorefrontItem>>?>(null, model) {
        value = model.storefrontAssortment()
    }
    var query by rememberSaveable { mutableStateOf("") }
    val needle = query.trim()
    // Recomputed only when the assortment or the needle changes. All three fields match
    // case-insensitively, and with 500 matches only the first 60 are listed.
    val products = remember(assortment, needle) {
        assortment?.value.orEmpty().asSequence().filter {
            it.name.contains(needle, true) || it.article.contains(needle, true) || it.barcode.contains(needle, true)
        }.take(60).toList()
    }
    // Rebuilt only when the editor's list changes, giving rows a quick set of articles already
    // present.
    val existingArticles = remember(existing) { existing.mapTo(mutableSetOf()) { it.article } }
    val shape = RoundedCornerShape(12.dp)
    // Chosen by the palette's dark flag and handed unchanged to every picker row.
    val start = Color(if (palette.dark) 0xFF3A3A3C else 0xFFD1D1D6)
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = if (palette.dark) palette.surface else palette.background,
        scrimColor = Color.Black.copy(alpha = 0.54f),
        dragHandle = null
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.8f).padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(stringResource(R.string.storefront_add_product), color = palette.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            StorefrontSearch(query, R.string.storefront_assortment_search, palette, Modifier.padding(top = 10.dp, bottom = 8.dp)) { query = it }
            if (products.isEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    // The order matters: null means still loading, denied is checked before a
                    // missing value, and only a loaded list with no matches says "no matches".
                    when {
                        assortment == null -> CircularProgressIndicator()
                        assortment?.denied == true -> Text(stringResource(R.string.access_denied), color = palette.secondary)
                        assortment?.value == null -> Text(stringResource(R.string.storefront_unavailable), color = palette.secondary)
                        else -> Text(stringResource(R.string.storefront_no_matches), color = palette.secondary)
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Keyed by article, so the assortment must not repeat an article.
                    items(products.size, key = { products[it].article }) { index ->
                        StorefrontPickerRow(products[index], existingArticles, shape, palette, start, onAdd)
                    }
                }
            }
        }
    }
}

/**
 * Edits the faces of one item as text and reports the parsed value through onApply. It relies on
 * the caller to close itself in response.
 */
@Composable
private fun StorefrontFacesDialog(item: StorefrontItem, onClose: () -> Unit, onApply: (Long) -> Unit) {
    // Keyed by article, so opening the dialog for another item starts again from that item's
    // current faces.
    var value by rememberSaveable(item.article) { mutableStateOf(item.faces.toString()) }
    // Empty text, or 19 digits above Long.MAX_VALUE such as "9999999999999999999", gives null and
    // keeps the confirm button disabled; "0" is applied as 1.
    val parsed = value.toLongOrNull()
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(enabled = parsed != null, onClick = { parsed?.let { onApply(it.coerceAtLeast(1L)) } }) {
                Text(stringResource(R.string.storefront_set_faces))
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.session_cancel)) } },
        title = { Text(item.name) },
        text = {
            OutlinedTextField(
                value = value,
                // Only ASCII digits, at most 19 of them so the value fits a Long.
                onValueChange = { if (it.length <= 19 && it.all { c -> c in '0'..'9' }) value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.storefront_faces)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
        }
    )
}
