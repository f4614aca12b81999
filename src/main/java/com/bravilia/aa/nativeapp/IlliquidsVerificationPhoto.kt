/*
 * Builds a Compose photo block for an editor: IlliquidsVerificationPhoto maps editor fields onto
 * the generic VerificationPhotoPanel and, once a photo exists, adds a long-press action sheet. The
 * panel loads the photo file through a suspend loader keyed by a source value and decodes a
 * thumbnail on the IO dispatcher. It shows either the thumbnail with change and remove controls or
 * an empty prompt with an add button. Tapping the thumbnail opens a full-size dialog whose open
 * flag comes from the caller or is kept locally. The action sheet copies a link or the file to the
 * clipboard, shares the file, or opens a web search for the item name.
 */
package com.bravilia.aa.nativeapp

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

@Composable
fun IlliquidsVerificationPhoto(
    editor: IlliquidsEditor, enabled: Boolean, model: SessionViewModel
) {
    // Either a locally taken photo id or a remote url counts as having a photo.
    val hasPhoto = editor.photoId != null || editor.photoUrl != null
    // Any change of position, photo id or url yields a new key, which makes the panel reload its
    // photo and resets the preview and action-sheet flags keyed on it.
    val selectionKey = Triple(editor.position, editor.photoId, editor.photoUrl)
    // Plain remember rather than rememberSaveable, so the action sheet is hidden after recreation
    // as well as after any key change.
    val previewMode = remember(selectionKey) { mutableStateOf(false) }
    // Example: priceTag 0 and no photo gives true, so the panel hides the add button, skips the
    // camera and shows the after-tag note. priceTag 0 with photoUrl set gives false, so an
    // existing photo still shows normally.
    val performedLabel = editor.priceTag == 0 && !hasPhoto
    // Needs priceTag 1 and a non-null, non-zero showcase; any other priceTag leaves both this and
    // performedLabel false, so no subtitle is shown.
    val editing = editor.priceTag == 1 && editor.showcase != null && editor.showcase != 0

    // No loadOriginal is passed, so the full-size dialog reuses the thumbnail's file. The open
    // flag of that dialog lives in the editor through photoPreview and selectIlliquidsEditorPhoto
    // instead of the panel's local state.
    VerificationPhotoPanel(
        source = selectionKey,
        hasPhoto = hasPhoto,
        pendingTag = performedLabel,
        optional = editing,
        enabled = enabled,
        load = { model.illiquidsEditorPhoto(editor) },
        onPhoto = model::prepareIlliquidsPhoto,
        onError = model::illiquidsPhotoError,
        remove = model::removeIlliquidsPhoto,
        share = { file -> model.shareIlliquidsEditorPhoto(editor, file) },
        viewer = { file, image, close ->
            ReportPhotoContent(
                editor.position.store, stringResource(R.string.archive_photo_preview), file, image,
                share = { model.shareIlliquidsEditorPhoto(editor, it) },
                lookup = { code -> model.lookupIlliquidsGalleryProduct(editor.position, code) },
                maySearch = { model.canSearchIlliquidsEditorPhoto(editor) },
                close = close,
                horizontalInset = 0.dp,
                openScannedProduct = { product -> model.openScannedIlliquidsEditorProduct(editor, product) },
                retainedEdit = editor.photoEdit, onEdit = { edit ->
                    model.retainIlliquidsEditorPhotoEdit(editor, edit)
                })
        },
        onPhotoHold = { previewMode.value = true },
        preview = editor.photoPreview,
        onPreviewChange = { model.selectIlliquidsEditorPhoto(editor, it) },
        changeLabelWeight = FontWeight.Medium,
    )
    // The sheet is composed only with a photo and shown only while previewMode is set and the
    // block is enabled. local marks a photo with an id, which is copied as a file rather than as a
    // link.
    if (hasPhoto) {
        VerificationPhotoActions(
            editor.position.name, local = editor.photoId != null,
            visible = previewMode.value && enabled,
            link = { model.illiquidsEditorPhotoLink(editor) },
            prepareOutput = {
                model.illiquidsEditorPhoto(editor)?.let { model.shareIlliquidsEditorPhoto(editor, it) }
            }
        ) { previewMode.value = false }
    }
}

@Composable
fun VerificationPhotoActions(
    name: String, local: Boolean,
    visible: Boolean, link: suspend () -> String?,
    prepareOutput: suspend () -> ArchiveOutput?, close: () -> Unit,
) {
    // Remembered before the early return so the scope stays in composition when close() hides the
    // sheet. Otherwise hiding it would cancel the share or copy job launched just after close().
    val scope = rememberCoroutineScope()
    if (!visible) return
    val context = LocalContext.current
    val uri = LocalUriHandler.current
    // Resolved here because stringResource is composable and cannot be read inside the launched
    // coroutine.
    val linkNote = stringResource(R.string.notes_photo_link)
    val palette = TaskPalette(artDarkTheme())
    val label = name
    // Each action closes the sheet before doing its work, so the sheet disappears even while a
    // file is still being prepared.
    PhotoActionSheet(
        palette, close,
        { close(); scope.launch { sharePhotoLink(context, linkNote, local, prepareOutput, link) } },
        { close(); scope.launch { sharePhotoOutput(context, prepareOutput) } }, name,
        {
            close()
            // appendQueryParameter percent-encodes the item name, so spaces or reserved characters
            // in it cannot break the query. A fixed search word is appended after the name.
            val search = Uri.parse("https://yandex.ru/search/").buildUpon()
                .appendQueryParameter("text", "$label купить").build()
            try {
                // openUri throws IllegalArgumentException when no app can open the address; that
                // case shows a short toast instead of crashing.
                uri.openUri(search.toString())
            } catch (_: IllegalArgumentException) {
                Toast.makeText(context, R.string.verification_photo_search_error, Toast.LENGTH_SHORT).show()
            }
        })
}

/** Copies the photo's address with [note]; a photo only taken here, or one without an address, goes as the file. */
private suspend fun sharePhotoLink(
    context: android.content.Context, note: String, local: Boolean,
    prepareOutput: suspend () -> ArchiveOutput?, link: suspend () -> String?,
) {
    val clipboard = context.getSystemService(android.content.ClipboardManager::class.java)
    // For a local photo, link() is never called and the code goes straight to the file path below.
    val address = if (local) null else link()
    if (address != null) {
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(note, address))
        Toast.makeText(context, R.string.verification_photo_link_copied, Toast.LENGTH_SHORT).show()
        return
    }
    // When no output can be prepared, nothing is copied and no toast is shown.
    val output = prepareOutput() ?: return
    // Passing the content resolver lets ClipData read the MIME type of the uri; the clip label is
    // the file name.
    clipboard.setPrimaryClip(android.content.ClipData.newUri(context.contentResolver, output.file.name, context.archiveOutputUri(output)))
    Toast.makeText(context, R.string.verification_photo_copied, Toast.LENGTH_SHORT).show()
}

/**
 * A null output ends the call silently; otherwise the file is opened in share mode.
 */
private suspend fun sharePhotoOutput(context: android.content.Context, prepareOutput: suspend () -> ArchiveOutput?) {
    prepareOutput()?.let { context.openArchiveOutput(it, share = true) }
}

@Composable
fun VerificationPhotoPanel(
    source: Any, hasPhoto: Boolean, pendingTag: Boolean, optional: Boolean, enabled: Boolean,
    load: suspend () -> File?, onPhoto: ((File) -> Unit)?, onError: () -> Unit,
    remove: (() -> Unit)? = null, share: suspend (File) -> ArchiveOutput?,
    loadOriginal: (suspend () -> File?)? = null,
    viewer: (@Composable (File, ImageBitmap, () -> Unit) -> Unit)? = null, onPhotoHold: (() -> Unit)? = null,
    preview: Boolean? = null, onPreviewChange: ((Boolean) -> Unit)? = null,
    showDisabledActions: Boolean = false, changeLabelWeight: FontWeight = FontWeight.SemiBold,
) {
    val dark = artDarkTheme()
    // Screens shorter than 760dp get tighter padding and spacing and a 160dp instead of 200dp
    // thumbnail.
    val compact = LocalConfiguration.current.screenHeightDp < 760
    val inset = if (compact) 10.dp else 14.dp
    val surface = Color(if (dark) 0xFF2C2C2E else 0xFFF2F2F7)
    val textColor = if (dark) Color.White else Color(0xFF1C1C1E)
    val accent = Color(if (pendingTag) 0xFFF97316 else 0xFF3B82F6)
    // This one gradient fills the change and add buttons and the empty-state icon tile, and it
    // switches colours together with the accent when pendingTag is set.
    val errorPhoto = Brush.linearGradient(
        listOf(accent, Color(if (pendingTag) 0xFFEA580C else 0xFF6366F1))
    )
    val shape = RoundedCornerShape(14.dp)
    // Restarts whenever source or hasPhoto changes, cancelling any load still running. It resets
    // to null first, so the spinner replaces the previous photo while loading. A null file or an
    // undecodable image still yields a VerificationPhoto with a null thumbnail, which is shown as
    // the error text.
    val selection by produceState<VerificationPhoto?>(null, source, hasPhoto) {
        value = null
        if (!hasPhoto) return@produceState
        val file = load()
        val bitmap = file?.let { withContext(Dispatchers.IO) { BitmapFactory.decodeFile(it.path)?.asImageBitmap() } }
        value = VerificationPhoto(file, bitmap)
    }
    // Saveable and keyed by source, so the local dialog flag survives recreation but clears when a
    // different photo is selected; it is used only when the caller gives no onPreviewChange.
    val photoOnlyPreview = rememberSaveable(source) { mutableStateOf(false) }
    val setPreview: (Boolean) -> Unit = onPreviewChange ?: { photoOnlyPreview.value = it }
    Column(
        Modifier.fillMaxWidth()
            .dropShadow(
                shape,
                Shadow(
                    radius = 8.dp, color = accent.copy(alpha = if (dark) 0.2f else 0.1f),
                    offset = DpOffset(0.dp, 2.dp)
                )
            )
            .background(surface, shape),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
    ) {
        // ready tells whether the camera can take a photo, capture starts it (null without a camera)
        val panel: @Composable (Boolean, (() -> Unit)?) -> Unit = { ready, capture ->
            if (hasPhoto) {
                val thumbnail = selection?.thumbnail
                // Tapping is possible only with a decoded thumbnail or an original loader, so a
                // failed load without loadOriginal cannot open an empty dialog. Long press does
                // nothing when there is no hold handler or the block is disabled.
                Box(
                    Modifier.fillMaxWidth().height(if (compact) 160.dp else 200.dp).clip(shape)
                        .combinedClickable(
                            enabled = thumbnail != null || loadOriginal != null,
                            role = Role.Button,
                            onLongClickLabel = stringResource(R.string.verification_photo_actions),
                            onLongClick = if (onPhotoHold != null && enabled) onPhotoHold else null,
                            onClick = { setPreview(true) },
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Three states follow: decoded thumbnail, still loading (selection null), or
                    // loaded without a bitmap.
                    if (thumbnail != null) {
                        Image(
                            thumbnail, stringResource(R.string.culinary_photo_preview), Modifier.matchParentSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else if (selection == null) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.archive_photo_error), color = textColor, fontSize = 13.sp)
                    }
                }
                // The control row is left out entirely when there is no capture, no remove handler
                // and showDisabledActions is off.
                if (capture != null || remove != null || showDisabledActions) {
                    Row(
                        Modifier.fillMaxWidth().padding(start = inset, end = inset, bottom = inset),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // With showDisabledActions, the change button still shows, but it is
                        // enabled only when the block is enabled, the camera is ready and capture
                        // exists.
                        if (capture != null || showDisabledActions) {
                            VerificationPhotoAction(
                                Modifier.weight(1f), stringResource(R.string.illiquids_change_photo), errorPhoto,
                                enabled && ready && capture != null, false, capture ?: {}, changeLabelWeight
                            )
                        }
                        // Read here because the semantics block below cannot call composable
                        // functions.
                        val removeLabel = stringResource(R.string.illiquids_remove_photo)
                        if (remove != null || showDisabledActions) {
                            Box(
                                Modifier.size(44.dp).clip(RoundedCornerShape(12.dp))
                                    .background(Color(0xFFEF4444).copy(alpha = if (dark) 0.15f else 0.08f))
                                    .clickable(enabled = enabled && remove != null, role = Role.Button, onClick = remove ?: {})
                                    .semantics { contentDescription = removeLabel },
                                contentAlignment = Alignment.Center
                            ) {
                                ReportGlyph('\uf4c4', Color(0xFFEF4444), 18)
                            }
                        }
                    }
                }
            } else {
                Column(
                    Modifier.fillMaxWidth().padding(inset),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            Modifier.size(36.dp).background(errorPhoto, RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            ReportGlyph('\uf3f6', Color.White, 18)
                        }
                        Column {
                            Text(
                                stringResource(R.string.illiquids_product_photo), color = textColor,
                                fontSize = if (compact) 14.sp else 15.sp, fontWeight = FontWeight.SemiBold
                            )
                            // pendingTag wins over optional when choosing the subtitle text and
                            // its colour.
                            if (pendingTag || optional) Text(
                                stringResource(if (pendingTag) R.string.illiquids_photo_after_tag else R.string.illiquids_photo_optional),
                                Modifier.padding(top = 2.dp),
                                color = if (pendingTag) accent
                                else if (dark) Color.White.copy(alpha = 0.38f) else Color(0xFFA0A0A0),
                                fontSize = 12.sp
                            )
                        }
                    }
                    // While a tag is pending, or without a camera, the empty state shows only the
                    // title and no add button.
                    if (!pendingTag && capture != null) {
                        VerificationPhotoAction(
                            Modifier.fillMaxWidth(), stringResource(R.string.illiquids_add_photo), errorPhoto,
                            enabled && ready, true, capture
                        )
                    }
                }
            }
        }
        // Without onPhoto or while a tag is pending, the panel gets ready false and capture null,
        // so the add and change buttons are hidden or disabled.
        if (onPhoto != null && !pendingTag) {
            ReportCameraCapture(onPhoto, onError) { ready, capture -> panel(ready, capture) }
        } else {
            panel(false, null)
        }
    }
    // A non-null preview from the caller overrides the local flag, and the dialog never opens
    // without a photo.
    if ((preview ?: photoOnlyPreview.value) && hasPhoto) {
        // The thumbnail's file is reused only when there is no separate original loader.
        val loaded = if (loadOriginal == null) selection?.file else null
        // Starts from an empty view and reloads on a new source, a new thumbnail file or a change
        // in whether loadOriginal exists. If loadOriginal returns null, it falls back to the
        // thumbnail file.
        val fullPhoto by produceState(ArchivePhotoView(), source, loaded, loadOriginal != null) {
            value = ArchivePhotoView(loadOriginal?.invoke() ?: loaded, false)
        }
        val thumbnail = selection?.thumbnail
        // Wraps the viewer so that its close callback also clears the preview flag through
        // setPreview.
        val content: (@Composable (File, ImageBitmap) -> Unit)? = if (viewer == null) null else { file, image ->
            viewer(file, image) { setPreview(false) }
        }
        // Dismissing clears the preview flag. Sharing uses the full photo's file and does nothing
        // while it is still null. The remaining handlers are no-ops here.
        ArchivePhotoDialog(
            fullPhoto, false, { setPreview(false) },
            { fullPhoto.file?.let { share(it) } },
            {}, { _, _ -> }, content, thumbnail
        )
    }
}

@Composable
private fun VerificationPhotoAction(
    modifier: Modifier, label: String, gradient: Brush, enabled: Boolean, add: Boolean,
    open: () -> Unit, weight: FontWeight = FontWeight.SemiBold,
) {
    // add picks the larger prompt style with rounder corners, more padding, bigger text and a
    // leading glyph. Otherwise the compact change-button style is used.
    Row(
        modifier.clip(RoundedCornerShape(if (add) 14.dp else 12.dp)).background(gradient)
            .clickable(enabled = enabled, role = Role.Button, onClick = open)
            .padding(vertical = if (add) 14.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (add) ReportGlyph('\uf3f5', Color.White, 20)
        Text(
            label, color = Color.White, fontSize = if (add) 16.sp else 15.sp, fontWeight = weight,
            textAlign = TextAlign.Center, lineHeight = (if (add) 20 else 18).sp
        )
    }
}
