/*
 * Lets the user draw freehand coloured strokes over a photo in a full-screen dialog, then writes a
 * full-resolution PNG copy of the photo with the strokes drawn in. Each drag point is stored as a
 * fraction of the photo's fitted on-screen bounds, so one PhotoMark list can be redrawn on the
 * Compose canvas and on the decoded source bitmap. Pressing done hands the strokes to finish,
 * which launches the export on the dialog's scope and sets the shared exporting flag that locks
 * the controls. It then passes the saved file and a downscaled preview to apply. With no strokes,
 * done just closes.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Palette of stroke colours, each paired with the string resource used as its accessibility name;
 * the first entry is the colour selected when the dialog opens.
 */
private val markupColors = listOf(
    Color(0xFFF44336) to R.string.culinary_markup_red,
    Color(0xFFFFEB3B) to R.string.culinary_markup_yellow,
    Color.White to R.string.culinary_markup_white,
    Color.Black to R.string.culinary_markup_black,
    Color(0xFF2196F3) to R.string.culinary_markup_blue,
)

@Composable
fun CulinaryPhotoMarkup(
    source: File,
    image: ImageBitmap,
    close: () -> Unit,
    apply: (CulinaryMarkedPhoto) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Committed strokes and the in-progress drag are keyed on image, so showing a different photo
    // starts from an empty drawing, and undo works on this list from its end.
    val strokes = remember(image) { mutableStateListOf<PhotoMark>() }
    val draft = remember(image) { mutableStateListOf<Offset>() }
    val selectedColor = remember(image) { mutableStateOf(markupColors.first().first) }
    // Stroke width is a fraction of the photo's width, not pixels: 0.005 on a photo drawn 1000 px
    // wide gives a 5 px line, and the slider keeps it between 0.002 and 0.020.
    val selectedWidth = remember(image) { mutableFloatStateOf(0.005f) }
    // Not keyed on image, so an export in progress keeps the dialog locked even if the image
    // argument changes.
    val exporting = remember { mutableStateOf(false) }
    // The gesture handler below restarts only when image or exporting change, so it reads colour
    // and width through these holders to pick up the latest selection without restarting mid-drag.
    val currentColor = rememberUpdatedState(selectedColor.value)
    val currentWidth = rememberUpdatedState(selectedWidth.floatValue)
    val accent = Color(0xFF0A84FF)
    val drawingDescription = stringResource(R.string.culinary_markup_area)
    val widthDescription = stringResource(R.string.culinary_markup_width)
    val failureDescription = stringResource(R.string.culinary_markup_error)

    Dialog(
        onDismissRequest = { if (!exporting.value) close() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = !exporting.value,
            dismissOnClickOutside = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .safeDrawingPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                MarkupTextAction(
                    label = R.string.archive_cancel,
                    color = accent,
                    enabled = !exporting.value,
                    onClick = close,
                )
                Spacer(Modifier.weight(1f))
                val undoDescription = stringResource(R.string.culinary_markup_undo)
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .semantics { contentDescription = undoDescription }
                        .clickable(
                            enabled = strokes.isNotEmpty() && !exporting.value,
                            role = Role.Button,
                            onClick = { strokes.removeAt(strokes.lastIndex) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph(
                        '\uF544',
                        accent.copy(alpha = if (strokes.isEmpty()) 0.4f else 1f),
                        22,
                    )
                }
                // While exporting, the done action is replaced by a spinner, so finish cannot be
                // started a second time from this button.
                if (exporting.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    MarkupTextAction(
                        label = R.string.culinary_markup_done,
                        color = accent,
                        enabled = true,
                    ) {
                        finish(strokes, close, context, scope, source, apply, failureDescription, exporting)
                    }
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                Image(
                    bitmap = image,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .semantics { contentDescription = drawingDescription }
                        .pointerInput(image, exporting.value) {
                            if (exporting.value) return@pointerInput
                            // Points are kept relative to the fitted photo bounds.
                            fun photoPoint(position: Offset): Offset {
                                // Bounds are recomputed from the current layout size on every
                                // point, so normalisation follows the photo even if the canvas is
                                // resized. For bounds left 0, top 100, width 1000, height 750, a
                                // touch at (500, 475) becomes (0.5, 0.5); touches outside the
                                // photo give values below 0 or above 1, which are kept as they
                                // are.
                                val bounds = fitPhotoBounds(size, image)
                                return Offset(
                                    (position.x - bounds.left) / bounds.width,
                                    (position.y - bounds.top) / bounds.height,
                                )
                            }
                            detectDragGestures(
                                onDragStart = { start ->
                                    draft.clear()
                                    draft.add(photoPoint(start))
                                },
                                onDragEnd = {
                                    if (draft.size >= 2) {
                                        strokes.add(PhotoMark(draft.toList(), currentColor.value, currentWidth.value))
                                    }
                                    draft.clear()
                                },
                                onDragCancel = { draft.clear() },
                            ) { change, _ ->
                                change.consume()
                                draft.add(photoPoint(change.position))
                            }
                        },
                ) {
                    // Draw scope size is in floats, so it is rounded to match the IntSize the
                    // gesture code used, keeping drawn strokes aligned with where the touches were
                    // recorded.
                    val bounds = fitPhotoBounds(IntSize(size.width.roundToInt(), size.height.roundToInt()), image)
                    for (mark in strokes) {
                        val path = mark.path(bounds.width, bounds.height, bounds.topLeft)
                        drawPath(
                            path = path,
                            color = mark.color,
                            style = Stroke(
                                width = mark.width * bounds.width,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                        )
                    }
                    // The live draft is drawn over the committed strokes with the current
                    // selection; reading the state list here redraws the canvas as each drag point
                    // arrives.
                    if (draft.size >= 2) {
                        val mark = PhotoMark(draft, selectedColor.value, selectedWidth.floatValue)
                        drawPath(
                            path = mark.path(bounds.width, bounds.height, bounds.topLeft),
                            color = selectedColor.value,
                            style = Stroke(
                                width = bounds.width * selectedWidth.floatValue,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                        )
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    markupColors.forEach { (color, nameId) ->
                        val name = stringResource(nameId)
                        val selected = selectedColor.value == color
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .background(color, CircleShape)
                                .border(
                                    width = if (selected) 3.dp else 1.dp,
                                    color = if (selected) accent else Color.White.copy(alpha = 0.38f),
                                    shape = CircleShape,
                                )
                                .semantics { contentDescription = name }
                                .selectable(
                                    selected = selected,
                                    enabled = !exporting.value,
                                    role = Role.RadioButton,
                                    onClick = { selectedColor.value = color },
                                ),
                        )
                    }
                }
                Slider(
                    value = selectedWidth.floatValue,
                    onValueChange = { selectedWidth.floatValue = it },
                    valueRange = 0.002f..0.020f,
                    enabled = !exporting.value,
                    modifier = Modifier
                        .width(176.dp)
                        .semantics { contentDescription = widthDescription },
                    colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = accent),
                )
            }
        }
    }
}

@Composable
private fun MarkupTextAction(
    label: Int,
    color: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
    ) {
        Text(stringResource(label), color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Maps normalised points to pixels as origin plus point times size: point (0.25, 0.5) with width
 * 800, height 600 and origin (0, 100) lands at (200, 400). points must not be empty, since first()
 * throws otherwise.
 */
private fun PhotoMark.path(width: Float, height: Float, origin: Offset): Path =
    Path().apply {
        val first = points.first()
        moveTo(origin.x + first.x * width, origin.y + first.y * height)
        for (index in 1 until points.size) {
            val point = points[index]
            lineTo(origin.x + point.x * width, origin.y + point.y * height)
        }
    }

/**
 * Starts the export of the committed strokes and reports the outcome either through apply or
 * through a short toast.
 */
internal fun finish(
    strokes: SnapshotStateList<PhotoMark>,
    close: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    source: File,
    apply: (CulinaryMarkedPhoto) -> Unit,
    failureDescription: String,
    exporting: MutableState<Boolean>,
) {
    // Nothing was drawn, so there is no file to produce and the dialog is simply closed.
    if (strokes.isEmpty()) {
        close()
        return
    }
    // Copies the list so undo or new strokes made after this point cannot change what is exported.
    val committed = strokes.toList()
    // A random name gives each export its own file in the app cache directory, so repeated exports
    // do not overwrite each other.
    val destination = File(context.cacheDir, "culinary-mark-${UUID.randomUUID()}.png")
    scope.launch {
        exporting.value = true
        // Stays false unless apply returns normally, so the finally block removes the file
        // whenever decoding, drawing, writing or apply itself fails.
        var delivered = false
        try {
            apply(drawCulinaryMarks(source, committed, destination))
            delivered = true
        } catch (_: IOException) {
            // Only IOException is reported to the user; drawCulinaryMarks turns out-of-memory
            // errors into this type. Any other exception still runs the cleanup below and then
            // propagates.
            Toast.makeText(context, failureDescription, Toast.LENGTH_SHORT).show()
        } finally {
            if (!delivered) {
                destination.delete()
            }
            // Reset on every outcome so the dialog unlocks after both success and failure.
            exporting.value = false
        }
    }
}

private suspend fun drawCulinaryMarks(
    source: File,
    strokes: List<PhotoMark>,
    destination: File,
): CulinaryMarkedPhoto = withContext(Dispatchers.IO) {
    var sourceBitmap: Bitmap? = null
    var reviewImage: Bitmap? = null
    try {
        val decoded = decodePhotoBitmap(source)
        sourceBitmap = decoded
        // The canvas draws straight into the decoded bitmap, so the strokes end up in the pixels
        // that are written out.
        val canvas = AndroidCanvas(decoded)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        strokes.forEach { mark ->
            paint.color = mark.color.toArgb()
            // Pixel width is the stroke fraction times the bitmap width capped at 4096: 0.005 on a
            // 3000 px photo gives 15 px, while on a 6000 px photo it gives 20.48 px.
            paint.strokeWidth = mark.width * decoded.width.coerceAtMost(4096)
            // The origin is zero because the fractions are relative to the whole photo, which here
            // fills the entire bitmap.
            val path = mark.path(decoded.width.toFloat(), decoded.height.toFloat(), Offset.Zero)
            canvas.drawPath(path.asAndroidPath(), paint)
        }
        destination.outputStream().use { output ->
            if (!decoded.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                // compress returning false counts as an IO failure, so finish shows the toast and
                // deletes the partly written file.
                throw IOException("Photo could not be saved")
            }
        }
        // The preview's longer side is limited to 2048 px. A 4000 by 3000 photo gives a scale of
        // 0.512 and a 2048 by 1536 preview, while a 1600 by 1200 photo gives 1.28 and reuses the
        // decoded bitmap as is. The coerceAtLeast(1) guards keep very thin images from rounding
        // down to a zero dimension.
        val reviewScale = 2048f / maxOf(decoded.width, decoded.height)
        val review = if (reviewScale >= 1f) {
            decoded
        } else {
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * reviewScale).roundToInt().coerceAtLeast(1),
                (decoded.height * reviewScale).roundToInt().coerceAtLeast(1),
                true,
            )
        }
        reviewImage = review
        CulinaryMarkedPhoto(destination, review.asImageBitmap())
    } catch (error: OutOfMemoryError) {
        // Large photos can exhaust memory while decoding or scaling, and wrapping the error as
        // IOException lets finish report it like any other save failure.
        throw IOException("Insufficient memory to edit the original photo", error)
    } finally {
        // The source bitmap stays alive when it is also the review image.
        if (sourceBitmap !== reviewImage) {
            // Otherwise only the preview is handed out, so the full-size bitmap is recycled; this
            // also frees it when an exception is thrown after decoding.
            sourceBitmap?.recycle()
        }
    }
}
