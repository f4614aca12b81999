package com.bravilia.aa.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * One top-level lambda instance is shared by all callers, and the RowScope receiver fits a Button
 * content slot.
 */
private val archiveOkButtonText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.archive_ok)) }

private val archiveErrorText: @Composable () -> Unit =
    { Text(stringResource(R.string.archive_error)) }

/** The report archive: store filter, reports grouped by store, and an opened report's rows. */
@Composable
internal fun ArchiveScreen(screen: SessionScreen.Archive, model: SessionViewModel) {
    val dark = artDarkTheme()
    val colors = remember(dark) { ArchiveColors(dark) }
    val expanded = remember { mutableStateOf(emptySet<String>()) }
    BackHandler(onBack = model::closeArchive)
    Column(Modifier.fillMaxSize().background(colors.background).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = model::leaveArchive) { Text("‹", color = colors.accent, fontSize = 22.sp) }
            Text(stringResource(R.string.archive), color = colors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = model::refreshArchive, enabled = !screen.loading) { Text(stringResource(R.string.archive_retry), color = colors.accent) }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ArchiveChip(stringResource(R.string.archive_all_stores), screen.filters.store == null, colors) { model.filterArchive(screen.filters.copy(store = null)) }
            screen.listing.stores.forEach { store ->
                ArchiveChip("${store.code} · ${store.count}", screen.filters.store == store.code, colors) { model.filterArchive(screen.filters.copy(store = store.code)) }
            }
        }
        if (screen.loading) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = colors.accent) }
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            screen.listing.reports.groupBy(ArchivedReport::store).entries.forEach { (store, reports) ->
                item(key = store) {
                    Text(
                        "$store (${reports.size})",
                        color = colors.ink,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.fillMaxWidth().clickable {
                            expanded.value = if (store in expanded.value) expanded.value - store else expanded.value + store
                        }.padding(vertical = 12.dp),
                    )
                }
                if (store in expanded.value) items(reports, key = ArchivedReport::name) { report ->
                    Row(Modifier.fillMaxWidth().clickable { model.showArchiveReport(report) }.padding(start = 12.dp, top = 8.dp, bottom = 8.dp)) {
                        Text(report.date, color = colors.ink, modifier = Modifier.weight(1f))
                        Text(report.readableSize(), color = colors.muted)
                    }
                }
            }
        }
    }
    screen.error?.let { error ->
        AlertDialog(
            onDismissRequest = model::leaveArchive,
            confirmButton = { TextButton(onClick = model::leaveArchive, content = archiveOkButtonText) },
            title = archiveErrorText,
            text = { Text(stringResource(error)) },
        )
    }
    (screen.selectedReport ?: screen.report)?.let { ArchiveReportRows(it, colors, model::closeArchive, model::openArchivePhoto) { ArchiveReportOutputs(it, screen.home.session, colors, model) } }
    screen.report?.photo?.let { ArchivePhotoViewer(it, model) }
}

@Composable
private fun ArchiveChip(label: String, selected: Boolean, colors: ArchiveColors, onClick: () -> Unit) {
    Text(
        label,
        color = if (selected) colors.surface else colors.ink,
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(if (selected) colors.accent else colors.control)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** An opened report: its header line and rows, or its loading state or error. */
@Composable
private fun ArchiveReportRows(view: ArchiveReportView, colors: ArchiveColors, close: () -> Unit, openPhoto: (String) -> Unit, outputs: @Composable () -> Unit) {
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(colors.surface).safeDrawingPadding().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${view.report.store} · ${view.report.date}", color = colors.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = close) { Text(stringResource(R.string.archive_cancel), color = colors.accent) }
            }
            if (view.details != null) outputs()
            val details = view.details
            when {
                view.loading -> CircularProgressIndicator(color = colors.accent)
                view.message != null -> Text(stringResource(view.message), color = colors.alert)
                details != null -> LazyColumn {
                    items(details.rows) { row ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                            details.headers.zip(row).filter { it.second.isNotBlank() }.forEach { (header, value) ->
                                // A photo's address opens the photo instead of being shown.
                                if (ArchivePhotoSource.parse(value) != null) {
                                    Text(header, color = colors.accent, fontSize = 13.sp, modifier = Modifier.clickable { openPhoto(value) })
                                } else {
                                    Text("$header: $value", color = colors.ink, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Save and share of an opened report's workbook: it is downloaded into the share folder, then
 * handed to the share sheet or written where the document picker says.
 */
@Composable
private fun ArchiveReportOutputs(view: ArchiveReportView, session: Session, colors: ArchiveColors, model: SessionViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val staged = remember { mutableStateOf<ArchiveOutput?>(null) }
    val saved = stringResource(R.string.archive_report_saved)
    val saveError = stringResource(R.string.archive_report_save_error)
    val shareError = stringResource(R.string.archive_report_share_error)
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(ARCHIVE_XLSX_MIME)) { uri ->
        val output = staged.value
        staged.value = null
        if (uri != null && output != null) scope.launch {
            toast(context, if (context.writeArchiveImage(output.file, uri)) saved else saveError)
        }
    }
    fun output(share: Boolean) {
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                val output = model.archiveOutputs.report(session, view.report)
                when {
                    output == null -> toast(context, if (share) shareError else saveError)
                    share -> if (!context.openArchiveOutput(output, true)) toast(context, shareError)
                    else -> {
                        staged.value = output
                        picker.launch(output.file.name)
                    }
                }
            } finally {
                busy.value = false
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { output(share = true) }, enabled = !busy.value) { Text(stringResource(R.string.archive_share), color = colors.accent) }
        TextButton(onClick = { output(share = false) }, enabled = !busy.value) { Text(stringResource(R.string.archive_photo_save), color = colors.accent) }
    }
}

/** A toast needs the main thread; the coroutine may come back from the download elsewhere. */
private suspend fun toast(context: Context, text: String) = withContext(Dispatchers.Main) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/**
 * An opened report photo: save and share, the barcode search over a part of it, and the product
 * the barcode found.
 */
@Composable
private fun ArchivePhotoViewer(photo: ArchivePhotoView, model: SessionViewModel) {
    val context = LocalContext.current
    val shareError = stringResource(R.string.archive_share_error)
    ArchivePhotoDialog(
        view = photo,
        saving = false,
        close = model::closeArchivePhoto,
        share = {
            val output = photo.file?.let { model.archiveOutputs.photo(it) }
            if (output == null || !context.openArchiveOutput(output, true)) toast(context, shareError)
        },
        reload = model::closeArchivePhoto,
        save = { _, _ -> },
        content = { file, bitmap ->
            val actions = rememberPhotoOutputActions(file) { model.archiveOutputs.photo(file) }
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = model::openArchiveCrop) { Text(stringResource(R.string.archive_crop_open), color = Color.White) }
                    TextButton(onClick = actions.share, enabled = !actions.busy) { Text(stringResource(R.string.archive_share), color = Color.White) }
                    TextButton(onClick = actions.save, enabled = !actions.busy) { Text(stringResource(R.string.archive_photo_save), color = Color.White) }
                    TextButton(onClick = model::closeArchivePhoto) { Text(stringResource(R.string.kitchen_close), color = Color.White) }
                }
                photo.product?.let { product ->
                    Text("${product.name} · ${product.barcode}", color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 16.dp))
                }
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    ZoomableReportPhoto(bitmap, stringResource(R.string.archive_photo_preview), 1f)
                }
            }
            photo.crop?.let { crop -> ArchiveBarcodeDialog(crop, bitmap, model::closeArchiveCrop, model::scanArchiveCrop) }
        },
    )
}
