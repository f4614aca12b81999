/*
 * Shows a task report's photo attachments as a horizontally scrolling row of thumbnails, plus a
 * full-screen viewer for one attachment. Both turn a path into a file through a suspend loader and
 * decode it on the IO dispatcher through taskAttachment, which exposes a loading flag and an
 * optional photo. Thumbnails are decoded downsampled, while the viewer decodes at full size and
 * passes the image to ReportPhotoContent with share, lookup and search callbacks bound to the
 * session model.
 */
package com.bravilia.aa.nativeapp

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun TaskReportAttachments(paths: List<String>, ink: Color, placeholder: Color, load: suspend (String) -> File?, open: (String) -> Unit) {
    // With no paths nothing is drawn, not even the heading.
    if (paths.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.task_report_attachments), color = ink, fontSize = 13.sp, fontFamily = storefrontFont, fontWeight = FontWeight.Bold, letterSpacing = 0.sp, lineHeight = 16.sp)
        // Each path gets its own taskAttachment state, so tiles load and fail independently of one
        // another.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) { paths.forEachIndexed { index, path ->
            val attachment by taskAttachment(path, load, thumbnail = true)
            // The index is made one-based for the spoken label, so the first tile is numbered 1.
            val description = stringResource(R.string.task_report_attachment_index, index + 1)
            val photo = attachment.photo
            Box(
                Modifier.size(88.dp).clip(RoundedCornerShape(12.dp)).background(placeholder).clickable(role = Role.Button) { open(path) }.semantics { contentDescription = description },
                contentAlignment = Alignment.Center
            ) {
                // The glyph shows once loading ends with no image, which happens when the loader
                // returned null or the decode failed.
                if (attachment.loading) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = ink, strokeWidth = 2.dp)
                else if (photo?.image != null) Image(photo.image, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else ReportGlyph('\uf767', ink, 24)
            }
        } }
    }
}
@Composable
fun TaskReportAttachmentViewer(path: String, index: Int, count: Int, model: SessionViewModel, close: () -> Unit) {
    // No thumbnail flag is passed, so the viewer decodes the file without downsampling.
    val attachment by taskAttachment(path, model::attachedStoreTaskPhoto)
    val name = stringResource(R.string.task_report_attachment_page, index + 1, count)
    // Turning off the platform default width lets the dialog cover the whole screen; the
    // suppression covers the deprecated decorFitsSystemWindows argument.
    Dialog(onDismissRequest = close, properties = @Suppress("DEPRECATION") DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .92f)).safeDrawingPadding()) {
            val photo = attachment.photo
            if (photo != null) ReportPhotoContent(null, stringResource(R.string.task_report_attachment_preview), photo.file, photo.image, { model.shareAttachedStoreTaskPhoto(path, it) }, { model.lookupAttachedStoreTaskPhoto(path, it) }, { model.canSearchAttachedStoreTaskPhoto(path) }, close, title = name)
            else {
                ReportPhotoTitle(name)
                Box(Modifier.align(Alignment.End).padding(top = 8.dp, end = 8.dp, bottom = 8.dp)) {
                    PhotoToolbarAction('\uf404', stringResource(R.string.kitchen_close), true, onPress = close)
                }
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    if (attachment.loading) CircularProgressIndicator(color = Color.White) else Text(stringResource(R.string.task_report_attachment_error), color = Color.White.copy(alpha = .7f))
                }
        } }
    }
}

@Composable
private fun taskAttachment(path: String, load: suspend (String) -> File?, thumbnail: Boolean = false) = produceState(TaskAttachmentState(), path, thumbnail) {
    // Resetting first keeps a previous path's photo from showing while the new one loads.
    value = TaskAttachmentState()
    // Only the decode below moves to the IO dispatcher; the loader runs in the producer's own
    // coroutine.
    val file = load(path)
    value = TaskAttachmentState(withContext(Dispatchers.IO) {
        file?.let {
            val options = BitmapFactory.Options()
            if (thumbnail) {
                // Read only the bounds first, then downsample by a power of two
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(it.path, options)
                options.inJustDecodeBounds = false
                // For a 4000×3000 photo, 3000/264 gives 11, and highestOneBit turns that into a
                // sample size of 8, so the decoded image is about 500×375. Images whose shorter
                // side is under 264 give 0, which is raised to 1, so they are not downsampled.
                val target = (min(options.outWidth, options.outHeight) / 264).coerceAtLeast(1)
                options.inSampleSize = Integer.highestOneBit(target)
            }
            // If decodeFile returns null, the state ends with no photo and loading set to false.
            BitmapFactory.decodeFile(it.path, options)?.asImageBitmap()?.let { bitmap -> TaskAttachment(it, bitmap) }
        }
    }, loading = false)
}
