/*
 * Shows the clustering flow for one SessionScreen.Clustering state: a store list until a store is
 * chosen, then a debounced product search, then the chosen product's cluster value, its addresses
 * and its subgroup. Every choice and edit goes to SessionViewModel, and the screen redraws only
 * from the state it gets back, so flags such as choosingStore, pickingCluster, editor and
 * addressEditor decide which part and which dialogs appear. The cluster picker builds a value from
 * one digit chip and one letter chip. The address dialogs edit an address's text or one of its two
 * numbers. System back and the header's back arrow both close the flow.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * File-private, so only this file can build or read choices.
 */
private data class ClusterChoice(
    val value: Char,
    @param:StringRes val label: Int,
    val color: Long,
)

/** A cluster value is a digit 1-3 followed by a letter (isClusterValue). */
private val clusterDigits = listOf(
    ClusterChoice('1', R.string.clustering_digit_1, 0xFF34C759),
    ClusterChoice('2', R.string.clustering_digit_2, 0xFFFF9F0A),
    ClusterChoice('3', R.string.clustering_digit_3, 0xFFFF453A),
)

/**
 * The second character of a cluster value. ClusterPicker preselects a letter only if it appears in
 * its own "мсбо" check, so a letter added here must also be added there.
 */
private val clusterLetters = listOf(
    ClusterChoice('м', R.string.clustering_letter_m, 0xFF5AC8FA),
    ClusterChoice('с', R.string.clustering_letter_s, 0xFF007AFF),
    ClusterChoice('б', R.string.clustering_letter_b, 0xFF5856D6),
    ClusterChoice('о', R.string.clustering_letter_o, 0xFF8E8E93),
)

/**
 * Clustering: the store, then a product of the catalog, then its cluster value, the
 * cluster's addresses in the store with their faces and size, and the products of its subgroup.
 */
@Composable
fun ClusteringScreen(screen: SessionScreen.Clustering, insets: PaddingValues, model: SessionViewModel) {
    /**
     * System back calls closeClustering, the same call as the header's back arrow.
     */
    BackHandler(onBack = model::closeClustering)
    val dark = artDarkTheme()
    val ink = if (dark) Color.White else Color(0xFF1C1C1E)
    val muted = if (dark) Color(0xFFAEAEB2) else Color(0xFF696970)
    val product = screen.product
    /**
     * Null while the directory is not loaded or has no entry for the code. The header then falls
     * back to the raw store code.
     */
    val store = screen.directory?.firstOrNull { it.code == screen.storeCode }
    Column(Modifier.fillMaxSize().padding(insets).padding(horizontal = 16.dp)) {
        // The header's count slot shows the store before a product is picked and the product's
        // subgroup after.
        NoSalesReportHeader(
            title = product?.name ?: stringResource(R.string.clustering_title),
            symbol = '\uf8e0',
            count = if (product == null) store?.title ?: screen.storeCode else product.subgroup,
            back = model::closeClustering,
            home = null,
        )
        // Order matters. A store choice in progress, or no store at all, wins over everything
        // else. Only once a store is set does a missing product lead to the search.
        when {
            screen.choosingStore || screen.storeCode == null -> ClusteringStores(screen, ink, model)
            product == null -> ClusteringProducts(ink, muted, model)
            else -> ClusteringDetail(screen, ink, muted, model)
        }
    }
    (screen.locationEditor ?: screen.editor)?.let { ClusterLocationDialog(it, model) }
    screen.addressEditor?.let { ClusterMetricDialog(it, model) }
    /**
     * Preselects from the product's stored cluster code, not from a value that is still saving or
     * queued.
     */
    if (screen.pickingCluster) ClusterPicker(screen.detail?.product?.cluster, model)
}

@Composable
private fun ClusteringStores(screen: SessionScreen.Clustering, ink: Color, model: SessionViewModel) {
    val stores = screen.directory
    // Shows the spinner while loading, and also while the directory is still null, so the list
    // appears only once a directory has arrived.
    if (screen.storesLoading || stores == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // Keyed by store code, so codes must be unique within the directory, because a lazy list
        // rejects duplicate keys.
        items(stores, key = { it.code }) { store ->
            Text(
                store.title,
                Modifier.fillMaxWidth().clickable { model.selectClusteringStore(store.code) }.padding(vertical = 14.dp),
                color = ink,
                fontSize = 16.sp,
            )
        }
    }
}

@Composable
private fun ClusteringProducts(ink: Color, muted: Color, model: SessionViewModel) {
    // Query and results live only in this composable, so they reset when the search is left and
    // entered again.
    var query by remember { mutableStateOf("") }
    var products by remember { mutableStateOf<List<CatalogProduct>?>(null) }
    // Restarts on each keystroke and cancels the pending delay, so the search runs only once
    // typing pauses for 250 ms. The first load runs for the empty query.
    LaunchedEffect(query) {
        delay(250)
        products = model.clusteringProducts(query)
    }
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(stringResource(R.string.clustering_search)) },
    )
    // Results stay from the last finished search while a newer one waits. The loading row shows
    // only before the first result.
    val shown = products
    LazyColumn(Modifier.fillMaxSize()) {
        if (shown == null) item(content = loadingIndicatorItem)
        else items(shown, key = { it.id }) { product ->
            Column(Modifier.fillMaxWidth().clickable { model.openClusteringProduct(product) }.padding(vertical = 10.dp)) {
                Text(product.name, color = ink, fontSize = 16.sp)
                // Skips missing parts: subgroup2 "A" with no cluster gives just "A", and both
                // missing give an empty line.
                Text(listOfNotNull(product.subgroup2, product.cluster).joinToString(" · "), color = muted, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun ClusteringDetail(screen: SessionScreen.Clustering, ink: Color, muted: Color, model: SessionViewModel) {
    val detail = screen.detail
    // With no detail yet, this shows a spinner while loading and otherwise the screen's error
    // message or a generic unavailable text.
    if (detail == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (screen.loading) CircularProgressIndicator()
            else Text(stringResource(screen.errorResource ?: R.string.clustering_unavailable), color = muted)
        }
        return
    }
    // An address's photo shown large, in the archive's viewer.
    var photo by remember { mutableStateOf<String?>(null) }
    // Setting photo opens the viewer. produceState starts with an empty view and replaces it once
    // clusterPhoto returns for that url. The second callback copies the loaded file to the archive
    // outputs and opens it.
    photo?.let { url ->
        val context = LocalContext.current
        val view by produceState(ArchivePhotoView(), url) { value = ArchivePhotoView(model.clusterPhoto(url), false) }
        ArchivePhotoDialog(view, false, { photo = null }, { view.file?.let { model.archiveOutputs.photo(it) }?.let { context.openArchiveOutput(it, true) } }, {}, { _, _ -> })
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            screen.errorResource?.let { Text(stringResource(it), color = muted, fontSize = 13.sp) }
            // Shows the freshest value first: a value being saved, then a queued one, then the
            // stored name, then the raw code. For example, saving "2с" hides a stored "1м".
            val value = screen.saving ?: screen.pendingCategory ?: detail.product.clusterName ?: detail.product.cluster
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.clustering_value, value ?: "—"),
                    Modifier.weight(1f),
                    color = ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // While submitting, the spinner replaces the assign button, so a second assignment
                // cannot be started from here.
                if (screen.submitting) CircularProgressIndicator(Modifier.padding(8.dp))
                else TextButton(onClick = { model.pickCluster(true) }) { Text(stringResource(R.string.clustering_assign)) }
            }
            if (screen.error) Text(stringResource(R.string.clustering_assign_failed), color = Color(0xFFBC2925), fontSize = 13.sp)
            // Either pending value means the shown cluster is not yet the stored one.
            if (screen.saving != null || screen.pendingCategory != null) {
                Text(stringResource(R.string.clustering_queued), color = muted, fontSize = 13.sp)
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.clustering_addresses), Modifier.weight(1f), color = ink, fontWeight = FontWeight.SemiBold)
                // A null address opens the location dialog in add mode.
                TextButton(onClick = { model.editClusterLocation(null) }, content = addAddressTextButton)
            }
        }
        // Tapping the card edits the address text, while the faces and size labels have their own
        // clicks for the two numbers.
        items(detail.addresses, key = { it.id }) { address ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(if (artDarkTheme()) Color(0xFF1C1C1E) else Color.White)
                    .clickable { model.editClusterLocation(address) }.padding(12.dp),
            ) {
                Text(address.address, color = ink, fontSize = 16.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(
                        stringResource(R.string.clustering_faces, address.faces?.toString() ?: "—"),
                        Modifier.clickable { model.editClusterAddressMetric(address, ClusterAddressMetric.Faces) }.padding(vertical = 6.dp),
                        color = muted,
                    )
                    // Size is formatted through dynamicsQty, and a missing number shows a dash.
                    Text(
                        stringResource(R.string.clustering_size, address.size?.let { dynamicsQty(it) } ?: "—"),
                        Modifier.clickable { model.editClusterAddressMetric(address, ClusterAddressMetric.Size) }.padding(vertical = 6.dp),
                        color = muted,
                    )
                    // Photos are numbered by position among those present, so a lone photo2 is
                    // labelled 1.
                    listOfNotNull(address.photo1, address.photo2).forEachIndexed { index, url ->
                        Text(stringResource(R.string.clustering_photo, index + 1), Modifier.clickable { photo = url }.padding(vertical = 6.dp), color = muted)
                    }
                }
            }
        }
        // The section appears when there are members or when loading them failed, so the failure
        // is shown rather than hidden.
        if (detail.subgroupProducts.isNotEmpty() || detail.subgroupUnavailable) {
            item {
                Text(stringResource(R.string.clustering_subgroup, detail.product.subgroup.orEmpty()), color = ink, fontWeight = FontWeight.SemiBold)
                if (detail.subgroupUnavailable) Text(stringResource(R.string.clustering_unavailable), color = muted, fontSize = 13.sp)
            }
            // Prefixed keys keep member ids from clashing with address ids in the same lazy list.
            items(detail.subgroupProducts, key = { "subgroup-" + it.id }) { member ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(member.name, Modifier.weight(1f), color = ink)
                    Text(member.clusterName ?: "—", color = muted)
                }
            }
        }
    }
}

@Composable
private fun ClusterPicker(current: String?, model: SessionViewModel) {
    // Preselects from the stored code's first two characters. "2с" selects both chips, "4с"
    // selects only the letter, and null selects nothing.
    var digit by remember { mutableStateOf(current?.getOrNull(0)?.takeIf { it in '1'..'3' }) }
    var letter by remember { mutableStateOf(current?.getOrNull(1)?.takeIf { it in "мсбо" }) }
    // Dismiss and cancel both call pickCluster(false). Confirm sends the two characters joined, so
    // '3' and 'б' give "3б", and it stays disabled until both are chosen.
    AlertDialog(
        onDismissRequest = { model.pickCluster(false) },
        title = { Text(stringResource(R.string.clustering_assign)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ClusterChoiceRow(clusterDigits, digit) { digit = it }
                ClusterChoiceRow(clusterLetters, letter) { letter = it }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { model.assignClusterValue("${digit ?: return@TextButton}${letter ?: return@TextButton}") },
                enabled = digit != null && letter != null,
                content = doneTextButton,
            )
        },
        dismissButton = { TextButton(onClick = { model.pickCluster(false) }, content = cancelTextButton) },
    )
}

@Composable
private fun ClusterChoiceRow(choices: List<ClusterChoice>, selected: Char?, choose: (Char) -> Unit) {
    // A selected chip is filled with its color and has white text; the others get a 15% tint with
    // colored text. A tap reports the chip's character.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        choices.forEach { choice ->
            val color = Color(choice.color)
            Text(
                stringResource(choice.label),
                Modifier.clip(RoundedCornerShape(8.dp))
                    .background(if (choice.value == selected) color else color.copy(alpha = 0.15f))
                    .clickable { choose(choice.value) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = if (choice.value == selected) Color.White else color,
            )
        }
    }
}

@Composable
private fun ClusterLocationDialog(editor: ClusterLocationEditor, model: SessionViewModel) {
    // Remembered per address, so switching to another address resets the text to that address. Add
    // mode starts empty.
    var text by remember(editor.address) { mutableStateOf(editor.address?.address.orEmpty()) }
    // Confirm saves the trimmed text and stays disabled for blank text or while a save runs.
    AlertDialog(
        onDismissRequest = model::closeClusterEditors,
        title = { Text(stringResource(if (editor.address == null) R.string.clustering_address_add else R.string.clustering_address_edit)) },
        text = {
            Column {
                OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true, enabled = !editor.saving)
                if (editor.failed) Text(stringResource(R.string.clustering_address_failed), color = Color(0xFFBC2925), fontSize = 13.sp)
                if (editor.address != null) {
                    // Deletion is sent as a null save and is offered only for an existing address.
                    TextButton(onClick = { model.saveClusterLocation(null) }, enabled = !editor.saving, content = deleteAddressTextButton)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { model.saveClusterLocation(text.trim()) }, enabled = text.isNotBlank() && !editor.saving, content = doneTextButton)
        },
        dismissButton = { TextButton(onClick = model::closeClusterEditors, content = cancelTextButton) },
    )
}

@Composable
private fun ClusterMetricDialog(editor: ClusterAddressEditor, model: SessionViewModel) {
    // Size opens without its fraction, so an existing 2.5 shows as "2".
    val current = when (editor.metric) {
        ClusterAddressMetric.Faces -> editor.address.faces?.toString()
        ClusterAddressMetric.Size -> editor.address.size?.toInt()?.toString()
    }
    // Keyed by address and metric, so reopening for another address or the other number starts
    // from that value.
    var text by remember(editor.address, editor.metric) { mutableStateOf(current.orEmpty()) }
    AlertDialog(
        onDismissRequest = model::closeClusterEditors,
        title = {
            Text(stringResource(if (editor.metric == ClusterAddressMetric.Faces) R.string.clustering_faces_title else R.string.clustering_size_title))
        },
        text = {
            Column {
                // Only digits survive typing. Confirm needs a value above zero, and a digit string
                // too long for Int, such as "99999999999", parses to null and keeps confirm
                // disabled.
                OutlinedTextField(value = text, onValueChange = { text = it.filter(Char::isDigit) }, singleLine = true, enabled = !editor.saving)
                if (editor.failed) Text(stringResource(R.string.clustering_address_failed), color = Color(0xFFBC2925), fontSize = 13.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { text.toIntOrNull()?.let(model::saveClusterAddressMetric) },
                enabled = (text.toIntOrNull() ?: 0) > 0 && !editor.saving,
                content = applyButtonContent,
            )
        },
        dismissButton = { TextButton(onClick = model::closeClusterEditors, content = cancelTextButton) },
    )
}
