/*
 * Shows a photo in a full-screen dialog, lets the user drag a rectangle over it, and hands the
 * photo's bitmap and that rectangle to a scan callback. The rectangle is kept as fractions of 0 to
 * 1 of the photo, not as screen pixels. fitPhotoBounds works out where the photo sits inside its
 * black area, and both the touch mapping and the mask drawing use that same result, so they line
 * up. readPhotoBarcode turns such a rectangle back into bitmap pixels, crops the bitmap, and reads
 * a barcode with ML Kit. While view.scanning is true, dragging and both buttons are disabled and a
 * progress overlay covers the photo.
 */
package com.bravilia.aa.nativeapp

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no scanning logic itself: scanning, message and barcode are read from view, and the only
 * output is the scan callback, which gets the Android bitmap and the selection in photo fractions.
 */
@Composable
fun ArchiveBarcodeDialog(
    view: ArchiveCropView,
    photo: ImageBitmap,
    close: () -> Unit,
    scan: (Bitmap, Rect) -> Unit,
) {
    val dark = artDarkTheme()
    val ink = Color(if (dark) 0xFFF2F2F7 else 0xFF000000)
    val paper = Color(if (dark) 0xFF1C1C1E else 0xFFF2F2F7)
    val brand = Color(0xFFFF9500)
    // Stays at zero until the photo box is first measured. That makes fit a zero-size rect, which
    // the gesture block checks for.
    var photoBounds by remember { mutableStateOf(IntSize.Zero) }
    // Stored in photo fractions, so the selection keeps its place on the photo when the box is
    // resized and fit is recomputed.
    var selection by remember { mutableStateOf<Rect?>(null) }
    // Recomputed only when the measured box or the photo changes.
    val fit = remember(photoBounds, photo) { fitPhotoBounds(photoBounds, photo) }

    // The platform default width is turned off so the dialog can fill the screen. Since the window
    // is also drawn behind the system bars, safeDrawingPadding below keeps the content clear of
    // them.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(paper)
                .safeDrawingPadding(),
        ) {
            Box(Modifier.fillMaxWidth().height(44.dp)) {
                Text(
                    stringResource(R.string.archive_crop_title),
                    Modifier.align(Alignment.Center),
                    color = ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Box(Modifier.align(Alignment.CenterStart)) {
                    KitchenIcon('\uF3CF', stringResource(R.string.back), brand, close)
                }
            }
            Text(
                stringResource(R.string.archive_crop_hint),
                Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                color = Color(if (dark) 0xFFAEAEB2 else 0xFF66666D),
                fontSize = 14.sp,
            )
            // Takes the height the other rows leave. clipToBounds keeps the mask strips inside the
            // box. The pointerInput keys restart the gesture block whenever fit or view.scanning
            // changes, so drags always map through the current fit, and dragging stops once a scan
            // starts.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color.Black)
                    .clipToBounds()
                    .onSizeChanged { photoBounds = it }
                    .pointerInput(fit, view.scanning) {
                        // Maps a touch position to 0..1 coordinates inside the displayed photo.
                        fun normalized(rect: Rect, position: Offset): Offset = Offset(
                            ((position.x - rect.left) / rect.width).coerceIn(0f, 1f),
                            ((position.y - rect.top) / rect.height).coerceIn(0f, 1f),
                        )

                        // Returning before detectDragGestures installs no detector, so touches are
                        // ignored while scanning or before the first layout.
                        if (view.scanning || fit.width == 0f || fit.height == 0f) return@pointerInput
                        // Keeps the normalized drag origin between the start and drag callbacks.
                        var start = Offset.Zero
                        // Each new drag clears the old selection. min and max order the corners,
                        // so dragging up or left works too: a start of (0.8, 0.2) and a finger at
                        // (0.3, 0.6) give Rect(0.3, 0.2, 0.8, 0.6). The clamping in normalized
                        // keeps the rectangle on the photo even when the finger moves over the
                        // black bars.
                        detectDragGestures(
                            onDragStart = { position ->
                                start = normalized(fit, position)
                                selection = null
                            },
                            onDrag = { change, _ ->
                                val current = normalized(fit, change.position)
                                selection = Rect(
                                    min(start.x, current.x),
                                    min(start.y, current.y),
                                    max(start.x, current.x),
                                    max(start.y, current.y),
                                )
                            },
                        )
                    },
            ) {
                // ContentScale.Fit with the default centre alignment places the photo in the same
                // centred rect that fitPhotoBounds computes. Both the touch mapping and the mask
                // rely on that match.
                Image(
                    bitmap = photo,
                    contentDescription = stringResource(R.string.archive_photo_preview),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
                // Reads the delegated state once into a local, so the null check smart-casts
                // inside the Canvas.
                val current = selection
                if (current != null) {
                    Canvas(Modifier.fillMaxSize()) {
                        // Maps the fractions back to box pixels. For example, a fit left of 0, a
                        // width of 1080 and current.left 0.25 give a left edge of 270.
                        val left = fit.left + current.left * fit.width
                        val top = fit.top + current.top * fit.height
                        val right = fit.left + current.right * fit.width
                        val bottom = fit.top + current.bottom * fit.height
                        val mask = Color.Black.copy(alpha = 0.50f)
                        // Four strips darken everything outside the selection: full-width strips
                        // above and below it, then left and right strips limited to the
                        // selection's height, so no area is darkened twice.
                        drawRect(mask, Offset.Zero, Size(size.width, top))
                        drawRect(
                            mask,
                            Offset(0f, bottom),
                            Size(size.width, (size.height - bottom).coerceAtLeast(0f)),
                        )
                        drawRect(mask, Offset(0f, top), Size(left, bottom - top))
                        drawRect(
                            mask,
                            Offset(right, top),
                            Size((size.width - right).coerceAtLeast(0f), bottom - top),
                        )
                        // Draws the orange outline over the clear window.
                        drawRoundRect(
                            brand,
                            topLeft = Offset(left, top),
                            size = Size(right - left, bottom - top),
                            cornerRadius = CornerRadius(4.dp.toPx()),
                            style = Stroke(2.5.dp.toPx()),
                        )
                    }
                }
                // Drawn after the image and the mask, so it covers both while a scan runs.
                if (view.scanning) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.45f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            CircularProgressIndicator(
                                Modifier.size(30.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                            )
                            Text(
                                stringResource(R.string.archive_crop_working),
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
            // message is a string resource id. The barcode text appears only when a message is
            // also present.
            view.message?.let { message ->
                Text(
                    stringResource(message),
                    Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp),
                    color = ink,
                    fontSize = 14.sp,
                )
                view.barcode?.let { code ->
                    Text(code, Modifier.padding(horizontal = 20.dp), color = ink, fontSize = 14.sp)
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Clearing only resets the local selection and is blocked during a scan.
                CropButton(
                    R.string.archive_crop_clear,
                    ink,
                    Color(if (dark) 0xFF2C2C2E else 0xFFE5E5EA),
                    Modifier.weight(1f),
                    !view.scanning,
                ) { selection = null }
                // Needs a selection and no running scan. Its weight of 2 makes it twice as wide as
                // Clear.
                CropButton(
                    R.string.archive_crop_scan,
                    Color.White,
                    brand,
                    Modifier.weight(2f),
                    selection != null && !view.scanning,
                ) { selection?.let { scan(photo.asAndroidBitmap(), it) } }
            }
        }
    }
}

/**
 * Draws a rounded, full-width tappable label. When disabled, the background fades to 45% alpha and
 * clicks are turned off. label is a string resource id.
 */
@Composable
private fun CropButton(
    label: Int,
    foreground: Color,
    background: Color,
    modifier: Modifier,
    enabled: Boolean,
    action: () -> Unit,
) {
    Box(
        modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(background.copy(alpha = if (enabled) 1f else 0.45f))
            .clickable(enabled = enabled, role = Role.Button, onClick = action),
        contentAlignment = Alignment.Center,
    ) {
        Text(stringResource(label), color = foreground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Works on a background dispatcher for the crop, then suspends on the ML Kit task. It returns the
 * first non-blank raw value, or null.
 */
internal suspend fun readPhotoBarcode(image: Bitmap, region: Rect): String? {
    val selected = withContext(Dispatchers.Default) {
        // Rounds left and top down and right and bottom up, so the crop covers the whole
        // selection. The coercion keeps the crop at least one pixel wide and tall, and inside the
        // bitmap. With a width of 1000, a left of 0.1234 becomes 123. If left and right are both
        // 0.5, left becomes 500 and right is pushed to 501.
        val left = floor(region.left * image.width).toInt().coerceIn(0, image.width - 1)
        val top = floor(region.top * image.height).toInt().coerceIn(0, image.height - 1)
        val right = ceil(region.right * image.width).toInt().coerceIn(left + 1, image.width)
        val bottom = ceil(region.bottom * image.height).toInt().coerceIn(top + 1, image.height)
        // For a full-size region, createBitmap can hand back the source bitmap itself. The
        // identity check below uses this to skip a retry on the same pixels.
        Bitmap.createBitmap(image, left, top, right - left, bottom - top)
    }
    // A new client is made for each call and closed in finally.
    val scanner = BarcodeScanning.getClient()
    return try {
        // Falls back to the whole photo when the cropped part yields nothing.
        read(scanner, InputImage.fromBitmap(selected, 0))
            ?: if (selected === image) null else read(scanner, InputImage.fromBitmap(image, 0))
    } catch (_: IllegalArgumentException) {
        // An IllegalArgumentException from building or processing an image is reported as no
        // barcode instead of propagating.
        null
    } finally {
        // Runs on every exit path: a result, null, an exception or cancellation.
        scanner.close()
    }
}

// The first barcode the scanner finds in the image, or null when it finds none.
private suspend fun read(scanner: BarcodeScanner, image: InputImage): String? =
    scanner.process(image).await().firstNotNullOfOrNull { it.rawValue?.takeIf(String::isNotBlank) }

/**
 * Returns the largest rect with the bitmap's aspect ratio that fits in the viewport, centred in
 * it, in viewport pixels.
 */
fun fitPhotoBounds(viewport: IntSize, bitmap: ImageBitmap): Rect {
    val viewportWidth = viewport.width.toFloat()
    val viewportHeight = viewport.height.toFloat()
    // The smaller ratio makes the whole bitmap fit. For a viewport of 1080x1600 and a bitmap of
    // 4000x3000, the scale is min(0.27, 0.533) = 0.27, which gives a size of 1080x810.
    val scale = min(viewportWidth / bitmap.width, viewportHeight / bitmap.height)
    val width = bitmap.width * scale
    val height = bitmap.height * scale
    // Centres the leftover space. In the example, the top is (1600 - 810) / 2 = 395 and the left
    // is 0. A zero viewport yields a zero-size rect at the origin.
    return Rect(
        Offset((viewportWidth - width) / 2f, (viewportHeight - height) / 2f),
        Size(width, height),
    )
}
