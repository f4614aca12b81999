/*
 * Composable pieces for a note's voice attachment, all driven through SessionViewModel: a record
 * button, a live recording bar, and a preview of the recorded draft. The record button checks or
 * requests RECORD_AUDIO before calling startNoteVoice. The recording bar shows elapsed time and
 * offers cancel and finish actions, both through stopNoteVoice. The preview plays the draft
 * through a ChatVoicePlayback and can remove it. Lifecycle observers stop recording, or release
 * playback, when the screen reaches ON_STOP.
 */
package com.bravilia.aa.nativeapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val noteVoiceGreen = Color(0xFF22C55E)
private val noteVoiceRed = Color(0xFFEF4444)

/**
 * Surface colour shared by the recording bar and the preview; it switches on the palette's dark
 * flag.
 */
private val TaskPalette.noteVoiceSurface: Color
    get() = if (dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)

/**
 * Stops an active recording with stopNoteVoice(false) whenever the host lifecycle reaches ON_STOP.
 * Keying the effect on lifecycle and model re-registers the observer if either changes, and
 * onDispose removes the old observer so it cannot outlive the composition.
 */
@Composable
internal fun NoteVoiceLifecycle(model: SessionViewModel) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, model) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) model.stopNoteVoice(false)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
}

/**
 * Starts recording directly when RECORD_AUDIO is already granted; otherwise it asks for the
 * permission and lets the launcher's result decide.
 */
@Composable
internal fun NoteVoiceRecordButton(enabled: Boolean, model: SessionViewModel) {
    val context = LocalContext.current
    // The launcher has to be registered during composition. On denial it calls noteVoiceError()
    // with no argument, unlike the playback failure path, which passes true.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.startNoteVoice() else model.noteVoiceError()
    }
    NoteAction(
        stringResource(R.string.messenger_record_voice),
        '\uf461',
        Color(0xFFF97316),
        enabled
    ) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            model.startNoteVoice()
        } else {
            permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}

/**
 * Returns the whole seconds elapsed since startedAt, which is read against
 * SystemClock.elapsedRealtime. Keying both the state and the effect on startedAt resets the count
 * to 0 for a new recording and cancels the old loop.
 */
@Composable
internal fun rememberNoteRecordingSeconds(startedAt: Long): Long {
    val seconds = remember(startedAt) { mutableLongStateOf(0L) }
    // Refreshes the elapsed whole seconds several times per second while recording.
    LaunchedEffect(startedAt) {
        while (true) {
            // Integer division truncates, so 2,750 ms gives 2. coerceAtLeast keeps the value at 0
            // if startedAt is ahead of the clock.
            seconds.longValue = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L) / 1000L
            // The loop only ends when the effect is cancelled at this delay, so the shown value
            // lags the real time by at most about 200 ms.
            delay(200L)
        }
    }
    return seconds.longValue
}

/**
 * Lays out cancel, a status pill and finish in one row. The pill takes all the width left between
 * the two buttons.
 */
@Composable
internal fun NoteRecordingBar(startedAt: Long, palette: TaskPalette, model: SessionViewModel) {
    val seconds = rememberNoteRecordingSeconds(startedAt)
    val transition = rememberInfiniteTransition(label = "Recording")
    // Alpha for the red dot: it rises from 0.4 to 1 over 1,200 ms, then reverses, forever.
    val pulse = transition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1_200, easing = LinearEasing), RepeatMode.Reverse),
        label = "Microphone indicator"
    ).value
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Cancel passes false plus a second true argument; finish below passes only true.
        NoteAction(
            stringResource(R.string.note_cancel_recording),
            '\uf4c4',
            palette.muted,
            true,
            iconSize = 22
        ) { model.stopNoteVoice(false, true) }
        Spacer(Modifier.width(4.dp))
        Row(
            Modifier.weight(1f)
                .height(44.dp)
                .background(palette.noteVoiceSurface, RoundedCornerShape(22.dp))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the dot's alpha pulses; the timer text stays fully opaque.
            Box(Modifier.size(12.dp).background(noteVoiceRed.copy(alpha = pulse), CircleShape))
            Spacer(Modifier.width(10.dp))
            Text(
                stringResource(R.string.note_recording),
                color = palette.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
                fontFamily = storefrontFont
            )
            Text(
                formatChatVoice(seconds),
                color = noteVoiceRed,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = storefrontFont,
                letterSpacing = (-0.3).sp
            )
        }
        Spacer(Modifier.width(6.dp))
        // Finishing calls stopNoteVoice(true), the only caller here that passes true as the first
        // argument.
        NoteAction(
            stringResource(R.string.messenger_finish_recording),
            '\uf3fd',
            Color.White,
            true,
            buttonSize = 44,
            iconSize = 22,
            background = Brush.horizontalGradient(noteGreenStops)
        ) { model.stopNoteVoice(true) }
    }
}

/**
 * Shows a recorded draft with play/pause, its duration and a remove action.
 */
@Composable
internal fun NoteVoicePreview(
    voice: ChatVoiceDraft,
    palette: TaskPalette,
    editable: Boolean,
    sending: Boolean,
    model: SessionViewModel
) {
    // A new voice.id creates a new player. That changes the key of the effect below, whose
    // onDispose then releases the previous player.
    val playback = remember(voice.id) { ChatVoicePlayback() }
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Releases playback on ON_STOP and when the preview leaves composition, so audio does not keep
    // playing off-screen.
    DisposableEffect(lifecycle, playback) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                playback.release()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            playback.release()
        }
    }
    // Once sending starts, playback is released and the play button is disabled through enabled =
    // !sending.
    LaunchedEffect(sending) {
        if (sending) playback.release()
    }
    Row(
        Modifier.fillMaxWidth()
            .background(palette.noteVoiceSurface, RoundedCornerShape(14.dp))
            .padding(start = 6.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label and the icon both follow playback.playing, switching between pause and play.
        NoteAction(
            stringResource(
                if (playback.playing) R.string.messenger_pause_voice else R.string.messenger_play_voice
            ),
            if (playback.playing) '\uf478' else '\uf488',
            Color.White,
            enabled = !sending,
            buttonSize = 34,
            background = Brush.horizontalGradient(noteGreenStops),
            iconSize = 16
        ) {
            // The toggle runs in the composition's scope, so it is cancelled if the preview leaves
            // composition. The file is fetched through the model, and a failure is reported with
            // noteVoiceError(true).
            scope.launch {
                playback.toggle(
                    voice.id,
                    { model.noteVoiceFile(voice.id) },
                    { model.noteVoiceError(true) }
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        ReportGlyph('\uf894', noteVoiceGreen, 18)
        Spacer(Modifier.width(8.dp))
        // The draft's duration is converted to Long for formatChatVoice, the same formatter the
        // recording bar uses.
        Text(
            stringResource(R.string.note_voice, formatChatVoice(voice.duration.toLong())),
            color = palette.ink,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
            fontFamily = storefrontFont
        )
        NoteAction(
            stringResource(R.string.messenger_remove_voice),
            '\uf36e',
            palette.muted,
            enabled = editable,
            buttonSize = 20,
            iconSize = 20
        ) {
            // The player is released before the draft is removed from the model, so nothing keeps
            // playing a voice that is gone.
            playback.release()
            model.removeNoteVoice()
        }
    }
}
