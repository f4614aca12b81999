/*
 * Compose controls for recording, drafting and playing chat voice messages, all driven by a
 * SessionViewModel and one shared ChatVoicePlayback. Recording starts from the record button once
 * RECORD_AUDIO is granted, either already or after the system prompt. The recording bar then ticks
 * elapsed time from startedAt and ends through stopChatVoice, either discarding or finishing. The
 * draft chip shows the finished clip's length with a remove action. Each message row reads the
 * playback's active id, playing flag, position and progress, and toggles it from a coroutine. A
 * lifecycle observer stops recording and releases the player when the screen stops.
 */
package com.bravilia.aa.nativeapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale

/**
 * Orange marks recording actions and drafts, red marks the live-recording dot and the finish
 * button, and green marks playback.
 */
private val voiceOrange = Color(0xFFF97316)
private val voiceRed = Color(0xFFEF4444)
private val voiceGreen = Color(0xFF22C55E)

@Composable
fun ChatVoiceLifecycle(model: SessionViewModel, playback: ChatVoicePlayback) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle, model and playback, so a change to any of them removes the old observer
    // and registers one bound to the current objects.
    DisposableEffect(lifecycle, model, playback) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // On ON_STOP, recording stops with false, the same flag Cancel passes, and the
                // player is released, so nothing keeps recording or playing off screen.
                model.stopChatVoice(false)
                playback.release()
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
}

@Composable
fun ChatVoiceRecordButton(model: SessionViewModel, enabled: Boolean, scaleIconWithText: Boolean) {
    val context = LocalContext.current
    // A grant starts recording at once; a denial reports through chatVoiceError instead.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) model.startChatVoice() else model.chatVoiceError()
    }
    ChatVoiceButton(
        R.string.messenger_record_voice, '\uF461', voiceOrange, 36, enabled,
        iconSize = 20,
        scaleIconWithText = scaleIconWithText,
    ) {
        // An existing grant starts recording directly; otherwise the system prompt is shown and
        // the launcher callback decides.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) model.startChatVoice() else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

@Composable
fun ChatRecordingBar(startedAt: Long, palette: TaskPalette, model: SessionViewModel) {
    // Keyed on startedAt, so a new recording starts from zero instead of the previous value.
    var elapsed by remember(startedAt) { mutableStateOf(0L) }
    // Обновляем длительность записи каждые 200 мс.
    LaunchedEffect(startedAt) {
        while (true) {
            // coerceAtLeast keeps the timer from going negative if startedAt is ahead of the
            // clock; the loop ends when the effect is cancelled during delay.
            elapsed = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
            delay(200)
        }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(voiceRed, CircleShape))
        // Milliseconds divided by 1000 truncate, so 2950 ms shows as 2 seconds.
        Text(
            text = stringResource(R.string.messenger_recording_timer, formatChatVoice(elapsed / 1_000)),
            modifier = Modifier.weight(1f),
            color = palette.ink,
            fontSize = 14.sp,
            fontFamily = storefrontFont,
        )
        // Cancel and finish differ only in the flag they pass to stopChatVoice: false here, true
        // on the finish button.
        TextButton(onClick = { model.stopChatVoice(false) }) {
            Text(stringResource(R.string.cancel), color = palette.muted)
        }
        ChatVoiceButton(R.string.messenger_finish_recording, '\uF82B', voiceRed, 36) {
            model.stopChatVoice(true)
        }
    }
}

@Composable
fun ChatVoiceDraftChip(voice: ChatVoiceDraft, enabled: Boolean, remove: () -> Unit) {
    Row(
        Modifier
            .padding(vertical = 4.dp)
            .background(voiceOrange.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReportGlyph('\uF461', voiceOrange, 18)
        // toLong drops the fractional part of the duration, so 4.8 shows as 4.
        Text(
            text = stringResource(R.string.messenger_voice_draft, formatChatVoice(voice.duration.toLong())),
            color = voiceOrange,
            fontSize = 13.sp,
            fontFamily = storefrontFont,
        )
        // The remove button follows the chip's enabled flag.
        ChatVoiceButton(R.string.messenger_remove_voice, '\uF404', voiceOrange, 26, enabled, tap = remove)
    }
}

@Composable
private fun ChatVoiceButton(
    label: Int, glyph: Char, tint: Color, size: Int, enabled: Boolean = true,
    iconSize: Int? = null, scaleIconWithText: Boolean = true, tap: () -> Unit,
) {
    // Read in composable scope because the semantics lambda below is not composable and cannot
    // call stringResource.
    val description = stringResource(label)
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape(if (size == 32) 9.dp else 10.dp))
            .background(tint.copy(alpha = 0.12f))
            .semantics { contentDescription = description }
            .clickable(enabled, role = Role.Button, onClick = tap),
        contentAlignment = Alignment.Center,
    ) {
        // Без явного iconSize размер глифа зависит от размера кнопки.
        ReportGlyph(glyph, tint, iconSize ?: when (size) {
            // For example, the 36 dp finish button falls to the else branch and gets 18, while the
            // 36 dp record button passes 20 explicitly.
            26 -> 12
            32 -> 16
            else -> 18
        }, scaleWithText = scaleIconWithText)
    }
}

@Composable
fun ChatVoiceMessage(
    id: String, seconds: Double?, palette: TaskPalette,
    playback: ChatVoicePlayback, open: suspend () -> File?,
) {
    val scope = rememberCoroutineScope()
    // Keyed on id, so a row reused for another message starts without an error.
    var failed by remember(id) { mutableStateOf(false) }
    // The playback is shared, so only the row whose id matches active shows the playing state;
    // other rows show their stored duration.
    val active = playback.active == id
    val playing = active && playback.playing
    val progress = playback.progress(id)
    val label = when {
        failed -> stringResource(R.string.messenger_play_voice_error)
        else -> formatChatVoice(if (playing) playback.position / 1000L else seconds?.toLong() ?: 0L)
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatVoiceButton(
            label = if (playing) R.string.messenger_pause_voice else R.string.messenger_play_voice,
            glyph = if (playing) '\uF478' else '\uF488',
            tint = voiceGreen,
            size = 32,
        ) { failed = false; scope.launch { playback.toggle(id, open, { failed = true }) } }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Box(
                Modifier.fillMaxWidth().height(3.dp)
                    .semantics {
                        // Exposes progress to accessibility as a fraction in the 0 to 1 range.
                        progressBarRangeInfo = ProgressBarRangeInfo(progress, 0f..1f)
                    }
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (palette.dark) Color(0xFF3A3A3C) else Color(0xFFD1D1D6)),
            ) {
                // The fill is that fraction of the track's width; at zero progress no fill is
                // drawn.
                if (progress > 0f) Box(Modifier.fillMaxWidth(progress).height(3.dp).background(voiceGreen))
            }
            // tnum gives digits equal width, so the ticking time does not shift sideways.
            Text(
                text = label,
                color = palette.muted,
                fontSize = 11.sp,
                fontFamily = storefrontFont,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
        }
    }
}
