/*
 * Shows one photo full screen in a dialog that ignores the platform width. The file from the view
 * is decoded off the main thread, starting from the thumbnail so something shows at once. The
 * decoded bitmap replaces the thumbnail, while a failed decode keeps the thumbnail and sets a
 * flag. Loading state, the bitmap at hand and whether a custom renderer was passed then choose
 * among spinner, renderer, default viewer and error.
 */
package com.bravilia.aa.nativeapp

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Full-screen viewer of one report photo. While [view] loads a spinner shows; a loaded file is
 * decoded and handed to [content] (or shown zoomable with close and share when there is none);
 * a failed load offers [reload].
 */
@Composable
internal fun ArchivePhotoDialog(
    view: ArchivePhotoView,
    saving: Boolean,
    close: () -> Unit,
    share: suspend () -> Any?,
    reload: () -> Unit,
    save: (Bitmap, Rect) -> Unit,
    content: (@Composable (File, ImageBitmap) -> Unit)? = null,
    thumbnail: ImageBitmap? = null,
) {
    val file = view.file
    // Keyed on the file, so a new file clears the previous file's failure flag.
    var decodeFailed by remember(file) { mutableStateOf(false) }
    // Starts at the thumbnail and restarts when the file changes; with no file the value stays the
    // thumbnail.
    val bitmap by produceState(thumbnail, file) {
        // A null decode result sets decodeFailed and falls back to the thumbnail, which may itself
        // be null.
        if (file != null) value = withContext(Dispatchers.IO) { loadVerificationPhotoBitmap(file) }.also { decodeFailed = it == null } ?: thumbnail
    }
    val scope = rememberCoroutineScope()
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            val shown = bitmap
            when {
                // The spinner also covers a present file whose decode has not finished and that
                // has no thumbnail. Once that decode has failed, the error branch shows instead.
                view.loading || (file != null && shown == null && !decodeFailed) -> CircularProgressIndicator(color = Color.White)
                // The custom renderer only gets a bitmap backed by a file; a thumbnail without a
                // file falls to the default viewer.
                file != null && shown != null && content != null -> content(file, shown)
                shown != null -> Column(Modifier.fillMaxSize()) {
                    Row(Modifier.fillMaxWidth().padding(8.dp), Arrangement.spacedBy(8.dp, Alignment.End)) {
                        // Sharing needs a file, so a thumbnail-only view offers only close.
                        if (file != null) {
                            // Disabled while saving; share runs in the dialog's scope and its
                            // result is ignored.
                            PhotoToolbarAction('\uF4CA', stringResource(R.string.archive_share), !saving) { scope.launch { share() } }
                        }
                        PhotoToolbarAction('\uF404', stringResource(R.string.kitchen_close), true, onPress = close)
                    }
                    Box(Modifier.fillMaxWidth().weight(1f)) {
                        ZoomableReportPhoto(shown, stringResource(R.string.archive_photo_preview), 1f)
                    }
                }
                else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.archive_photo_error), color = Color.White)
                    TextButton(onClick = reload) { Text(stringResource(R.string.retry)) }
                    TextButton(onClick = close) { Text(stringResource(R.string.kitchen_close)) }
                }
            }
        }
    }
}
