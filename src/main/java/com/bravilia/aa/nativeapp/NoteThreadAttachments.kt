/*
 * Shows a note thread's voice clip and photos in Compose, along with a bottom sheet of photo
 * actions. rememberNotePlayback makes one ChatVoicePlayback per thread, releases it when the
 * lifecycle stops or the effect is disposed, and polls it while it plays. NoteThreadAttachments
 * hands that playback to the voice row, and the row's id decides which row counts as active. Each
 * photo is fetched through the caller's suspend open function and turned into a preview on
 * Dispatchers.IO. A photo can be retried by tapping, previewed, long-pressed for options, or
 * swiped sideways to report a direction; PhotoActionSheet lists copy, share and an optional search
 * action.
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
 * Green used for the voice button, the progress fill and the left-swipe badge.
 */
private val noteVoiceGreen = Color(0xFF22C55E)

/**
 * Because the playback is remembered by thread and is also a DisposableEffect key, switching
 * threads creates a new object and releases the old one in onDispose. Releasing on ON_STOP stops
 * audio when the screen leaves the foreground.
 */
@Composable
fun rememberNotePlayback(thread: UUID): ChatVoicePlayback {
    val playback = remember(thread) { ChatVoicePlayback() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(playback, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) playback.release()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            playback.release()
        }
    }
    // Reading playing here and using it as an effect key restarts the loop each time a composition
    // sees a new value. The loop calls tick every 200 ms and exits once playing turns false.
    val playing = playback.playing
    LaunchedEffect(playback, playing) {
        while (playback.playing) {
            playback.tick()
            delay(200)
        }
    }
    return playback
}

/**
 * The voice row comes before the photos, and both take topPadding. open receives true for the
 * audio reference and false for photo references.
 */
@Composable
fun NoteThreadAttachments(
    key: String,
    media: NoteMedia,
    palette: TaskPalette,
    playback: ChatVoicePlayback,
    open: suspend (String, Boolean) -> File?,
    preview: (String, File) -> Unit,
    options: (String, File) -> Unit,
    swipe: ((Boolean) -> Unit)?,
    topPadding: Dp = 10.dp
) {
    media.audio?.let { reference ->
        val fetch = remember(open, reference) { suspend { open(reference, true) } }
        // The row id joins key and reference, for example "n1:a.m4a". It is compared with
        // playback.active, so only the matching row shows the pause glyph, the spinner or
        // progress.
        NoteThreadVoice(
            "$key:$reference",
            media.seconds,
            palette,
            playback,
            Modifier.padding(top = topPadding),
            fetch
        )
    }
    if (media.photos.isNotEmpty()) {
        Column(
            Modifier.padding(top = topPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The callbacks are remembered per reference so each photo gets stable lambdas bound
            // to its own reference. Every photo shares the same key, and reference tells them
            // apart.
            media.photos.forEachIndexed { index, reference ->
                val fetch = remember(open, reference) { suspend { open(reference, false) } }
                val show = remember(preview, reference) { { file: File -> preview(reference, file) } }
                val showOptions = remember(options, reference) { { file: File -> options(reference, file) } }
                NoteThreadPhoto(key, reference, index, palette, fetch, show, showOptions, swipe)
            }
        }
    }
}

@Composable
private fun NoteThreadVoice(
    key: String,
    seconds: Double?,
    palette: TaskPalette,
    playback: ChatVoicePlayback,
    modifier: Modifier,
    open: suspend () -> File?
) {
    // The error flag is remembered per row id, so a different clip starts without an error.
    val failed = remember(key) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val active = playback.active == key
    val playingHere = active && playback.playing
    // When the row is active but duration is still 0, the length is not known yet. The button is
    // disabled and shows a spinner until it is.
    val loading = active && playback.duration == 0
    // Loading is excluded, so this never divides by a zero duration. For example, position 15000
    // with duration 60000 gives 0.25, and coerceIn keeps overshoot inside 0..1.
    val progress = if (active && !loading) (playback.position.toFloat() / playback.duration).coerceIn(0f, 1f) else 0f
    val label = stringResource(if (playingHere) R.string.messenger_pause_voice else R.string.messenger_play_voice)
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(noteVoiceGreen.copy(alpha = 0.12f))
                .semantics { contentDescription = label }
                .clickable(!loading, role = Role.Button) {
                    // The error is cleared before each attempt. toggleNoteVoice receives the same
                    // state and can set it again.
                    failed.value = false
                    scope.launch { toggleNoteVoice(playback, key, open, failed) }
                },
            contentAlignment = Alignment.Center
        ) {
            if (loading) {
                CircularProgressIndicator(Modifier.size(14.dp), color = noteVoiceGreen, strokeWidth = 2.dp)
            } else {
                ReportGlyph(if (playingHere) '\uf478' else '\uf488', noteVoiceGreen, 14)
            }
        }
        Box(Modifier
            .weight(1f)
            .height(3.dp)
            .background(if (palette.dark) Color(0xFF3A3A3C) else Color(0xFFD1D1D6)), contentAlignment = Alignment.TopStart) {
            // The fill is drawn only when there is progress, so an inactive row shows just the
            // grey track.
            if (progress > 0f) {
                Box(Modifier
                    .fillMaxWidth(progress)
                    .height(3.dp)
                    .background(noteVoiceGreen))
            }
        }
        // An active row with a position divides it by 1000, so 15400 becomes 15. Otherwise it
        // falls back to the stored seconds truncated, so 12.8 becomes 12, or to 0 when there are
        // none.
        val elapsed = if (active && playback.position > 0) playback.position / 1000L else seconds?.toLong() ?: 0L
        val timeText = when {
            // On failure the error text takes the place of the time.
            failed.value -> stringResource(R.string.messenger_play_voice_error)
            else -> formatChatVoice(elapsed)
        }
        Text(
            timeText,
            color = palette.notesTertiary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun NoteThreadPhoto(
    key: String,
    reference: String,
    index: Int,
    palette: TaskPalette,
    fetch: suspend () -> File?,
    show: (File) -> Unit,
    options: (File) -> Unit,
    swipe: ((Boolean) -> Unit)?
) {
    // Incrementing retry changes the keys of both loading and produceState, which restarts the
    // fetch.
    val retry = remember(key, reference) { mutableStateOf(0) }
    // Keyed on retry.value, so each retry starts over in the loading state.
    val loading = remember(retry.value, key, reference) { mutableStateOf(true) }
    val preview = produceState<NotePhotoPreview?>(initialValue = null, key, reference, retry.value) {
        // Clearing first shows the loading placeholder during a reload instead of the previous
        // preview.
        value = null
        // A null file leaves the preview null. Once loading turns false, that shows the
        // tap-to-retry placeholder.
        value = fetch()?.let { withContext(Dispatchers.IO) { loadNotePhotoPreview(it) } }
        loading.value = false
    }.value
    val label = stringResource(R.string.messenger_photo_number, index + 1)
    val shape = RoundedCornerShape(10.dp)
    // Holds the horizontal pixels dragged in the current gesture. The image offset and the badge
    // both read it.
    val drag = remember(key, reference) { mutableFloatStateOf(0f) }
    // The pointerInput block is not keyed on swipe, so it reads the latest callback through this
    // state.
    val currentSwipe = rememberUpdatedState(swipe)
    // 80 dp converted to pixels, for example 220 px at density 2.75.
    val threshold = with(LocalDensity.current) { 80.dp.toPx() }
    // Swiping is enabled only when a preview has loaded and a callback exists.
    val swipeModifier = if (preview != null && swipe != null) {
        Modifier.pointerInput(key, reference, threshold) {
            // At drag end the offset returns to 0, and swipe is called only past the threshold.
            // With a 220 px threshold, a +240 px drag calls swipe(true) and a −100 px drag calls
            // nothing. A cancelled drag resets without calling.
            detectHorizontalDragGestures(
                onDragEnd = {
                    val dragged = drag.floatValue
                    drag.floatValue = 0f
                    if (abs(dragged) > threshold) currentSwipe.value?.invoke(dragged > 0f)
                },
                onDragCancel = { drag.floatValue = 0f },
                onHorizontalDrag = { _, amount -> drag.floatValue += amount }
            )
        }
    } else Modifier
    val cardModifier = Modifier
        .fillMaxWidth()
        .padding(bottom = 6.dp)
        .then(swipeModifier)
        .clip(shape)
    // Clicks are off while loading, and long press exists only once a preview is ready. A tap on a
    // failed placeholder retries; otherwise it opens the preview.
    val clickModifier = cardModifier.combinedClickable(
        enabled = !loading.value,
        role = Role.Button,
        onLongClick = preview?.let { ready -> { options(ready.file) } },
        onClick = {
            if (preview == null) retry.value += 1 else show(preview.file)
        }
    )
    // The placeholder is 180 dp tall while loading and 120 dp after a failed fetch.
    if (preview == null) {
        Box(
            clickModifier
                .height(if (loading.value) 180.dp else 120.dp)
                .background(if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFE5E5EA))
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center
        ) {
            if (loading.value) {
                CircularProgressIndicator(Modifier.size(18.dp), color = palette.muted, strokeWidth = 2.dp)
            } else {
                ReportGlyph('\uf768', palette.muted, 28)
            }
        }
    } else {
        // The box follows the bitmap's shape; for example, 1200×800 gives 1.5.
        val aspect = preview.bitmap.width.toFloat() / preview.bitmap.height
        Box(clickModifier.aspectRatio(aspect), contentAlignment = Alignment.TopStart) {
            // Only the image layer moves with the drag, while the clipped card stays in place.
            Image(
                bitmap = preview.bitmap,
                contentDescription = label,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { translationX = drag.floatValue }
            )
            // A rightward drag shows the subgroup badge on the start side, and a leftward drag
            // shows the product badge on the end side. Opacity grows with distance, so 110 px of a
            // 220 px threshold gives 0.5.
            if (drag.floatValue != 0f) {
                val right = drag.floatValue > 0f
                Row(
                    Modifier
                        .align(if (right) Alignment.CenterStart else Alignment.CenterEnd)
                        .padding(horizontal = 8.dp)
                        .graphicsLayer { alpha = (abs(drag.floatValue) / threshold).coerceAtMost(1f) }
                        .background(
                            (if (right) Color(0xFF3B82F6) else noteVoiceGreen).copy(alpha = 0.9f),
                            RoundedCornerShape(10.dp)
                        )
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The glyph sits before the text for a left drag and after it for a right
                    // drag.
                    if (!right) ReportGlyph('\uf61b', Color.White, 14)
                    Text(
                        stringResource(if (right) R.string.notes_photo_subgroup else R.string.notes_photo_product),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    if (right) ReportGlyph('\uf4a5', Color.White, 14)
                }
            }
        }
    }
}

/**
 * The sheet opens fully expanded with a transparent container, no drag handle and zero insets. The
 * column therefore draws its own shadowed card and handle bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoActionSheet(
    palette: TaskPalette,
    close: () -> Unit,
    copy: () -> Unit,
    share: () -> Unit,
    title: String? = null,
    search: (() -> Unit)? = null
) {
    val shape = RoundedCornerShape(20.dp)
    val sheetColor = if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        containerColor = Color.Transparent,
        scrimColor = Color.Black.copy(alpha = 0.54f),
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp)
                .dropShadow(
                    shape,
                    Shadow(
                        radius = 30.dp,
                        color = Color.Black.copy(alpha = if (palette.dark) 0.50f else 0.15f),
                        offset = DpOffset(0.dp, 10.dp)
                    )
                )
                .clip(shape)
                .background(palette.card),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With a title, the handle bar is narrower and the title text follows it; without one,
            // a spacer follows instead.
            Spacer(Modifier.height(if (title == null) 10.dp else 12.dp))
            Box(
                Modifier
                    .size(if (title == null) 40.dp else 36.dp, 4.dp)
                    .clip(CircleShape)
                    .background(if (palette.dark) Color(0xFF3A3A3C) else Color(0xFFD1D1D6))
            )
            if (title == null) {
                Spacer(Modifier.height(8.dp))
            } else {
                Text(
                    title,
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    color = palette.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 2
                )
            }
            // Without a title, the action tiles get the sheet colour; with one, they are
            // transparent on the card.
            val actionBg = if (title == null) sheetColor else Color.Transparent
            PhotoSheetAction(R.string.notes_copy_photo, '\uf632', Color(0xFF3B82F6), Color(0xFF1D4ED8), actionBg, palette, copy)
            PhotoSheetAction(R.string.archive_share, '\uf4ca', Color(0xFF22C55E), Color(0xFF16A34A), actionBg, palette, share)
            // The search row appears only when a search callback is given.
            search?.let {
                PhotoSheetAction(
                    R.string.verification_photo_web_search,
                    '\uf68d',
                    Color(0xFF007AFF),
                    Color(0xFF5856D6),
                    actionBg,
                    palette,
                    it
                )
            }
            // Cancel calls close, the same callback as dismissing the sheet.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp)
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(sheetColor.copy(alpha = 0.6f))
                    .clickable(role = Role.Button, onClick = close),
                contentAlignment = Alignment.Center
            ) {
                Text(stringResource(R.string.cancel), color = Color(0xFFFF3B30), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Builds one full-width tappable tile: a gradient icon square from start to end, a title taken
 * from the string resource id, and a trailing glyph.
 */
@Composable
private fun PhotoSheetAction(
    title: Int,
    glyph: Char,
    start: Color,
    end: Color,
    tile: Color,
    palette: TaskPalette,
    click: () -> Unit
) {
    // The inner padding comes after clickable, so the touch area covers the whole tile while the
    // content stays inset.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .height(64.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(tile)
            .clickable(role = Role.Button, onClick = click)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Brush.horizontalGradient(listOf(start, end))),
            contentAlignment = Alignment.Center
        ) {
            ReportGlyph(glyph, Color.White, 18)
        }
        Text(stringResource(title), modifier = Modifier.weight(1f), color = palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        ReportGlyph('\uf3d3', palette.notesTertiary, 16)
    }
}
