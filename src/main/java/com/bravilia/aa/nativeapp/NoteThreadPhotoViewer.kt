/*
 * Shows a note thread's photo in the archive photo dialog and wires its actions to the view model
 * by thread id and photo id. The dialog's content is ReportPhotoContent, which handles search,
 * product lookup, scanned-product opening and edits. When that content asks to send a file
 * internally, the file is put in fileState, and the send sheet then appears until it is cleared.
 */
package com.bravilia.aa.nativeapp

import android.graphics.Bitmap
import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Key the model's callbacks on threadId and photo so that a different photo gets fresh handlers.
 */
@Composable
fun NoteThreadPhotoViewer(
    threadId: UUID,
    photo: NotePhotoViewer,
    store: String?,
    model: SessionViewModel
) {
    // Holds the file passed to onSend. While it is non-null the send sheet is shown, and the state
    // is reset when the photo id changes.
    val fileState = remember(photo.id) { mutableStateOf<File?>(null) }
    // Remembered on photo, so the dialog and the content close with the photo's current id.
    val close = remember(model, threadId, photo) { { model.closeNotePhoto(threadId, photo.id) } }
    // This view is built from photo.file alone and rebuilt on each recomposition.
    val view = ArchivePhotoView(photo.file, false)
    // These are fixed callbacks: a lookup that always yields null and two handlers that do
    // nothing. They are remembered so their instances stay the same across recompositions.
    val lookup = remember { suspend { null } }
    val idle = remember { { } }
    val ignoreRegion = remember { { _: Bitmap, _: Rect -> } }
    // Runs with the file and bitmap the dialog supplies. Every remembered callback below forwards
    // to a model method together with threadId and photo.id.
    val photoContent: @Composable (File, ImageBitmap) -> Unit = { file, bitmap ->
        val label = stringResource(R.string.archive_photo_preview)
        val edit = photo.edit
        val search = remember<suspend (File) -> ArchiveOutput?>(model, threadId, photo) { { file -> shareNotePhotoViewer(model, threadId, photo, file) } }
        val retain = remember<suspend (String) -> CatalogProduct?>(model, threadId, photo) { { code -> lookupNotePhotoProduct(model, threadId, photo, code) } }
        val canSearch = remember(model, threadId, photo) { { model.canSearchNotePhoto(threadId, photo.id) } }
        val setFile = remember(fileState) { { file: File -> fileState.value = file } }
        val openProduct = remember(model, threadId, photo) {
            { product: CatalogProduct -> model.openScannedNotePhotoProduct(threadId, photo.id, product) }
        }
        val retainEdit = remember(model, threadId, photo) {
            { marked: CulinaryMarkedPhoto -> model.retainNotePhotoEdit(threadId, photo.id, marked) }
        }
        ReportPhotoContent(
            store,
            label,
            file,
            bitmap,
            search,
            retain,
            canSearch,
            close = close,
            internalSend = setFile,
            viewerKey = photo.id,
            openScannedProduct = openProduct,
            retainedEdit = edit,
            onEdit = retainEdit
        )
    }
    // The dialog receives the fixed lookup and no-op handlers, so any image behaviour comes from
    // photoContent.
    ArchivePhotoDialog(view, false, close, lookup, idle, ignoreRegion, photoContent)
    // A non-null file opens the send sheet. Clearing fileState closes it, and so does a change of
    // photo.id, because fileState is remembered on that id.
    fileState.value?.let { file ->
        val artDark = artDarkTheme()
        val canRoute = remember(model, threadId, photo) {
            { dest: PhotoDestination -> model.canRouteNotePhoto(threadId, photo.id, dest) }
        }
        val clear = remember(fileState) { { fileState.value = null } }
        // Keyed on file as well, so sending a different file routes that file and not a stale one.
        val openDest: suspend (PhotoDestination) -> Boolean = remember(model, threadId, photo, file) {
            { dest: PhotoDestination -> model.openNotePhotoDestination(threadId, photo.id, file, dest) }
        }
        // The sheet asks canRoute which destinations are allowed and calls openDest for the one
        // picked.
        InternalPhotoSendSheet(file, artDark, canRoute, clear, openDest)
    }
}
