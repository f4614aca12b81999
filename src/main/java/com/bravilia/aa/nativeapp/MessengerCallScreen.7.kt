package com.bravilia.aa.nativeapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.Locale

val callMuted = Color(0xFF3A3A3C)
private val callRed = Brush.linearGradient(listOf(Color(0xFFEF4444), Color(0xFFDC2626)))
private val callSpeaker = Brush.linearGradient(listOf(Color(0xFFF59E0B), Color(0xFFD97706)))
private val callVideoEnabled = Brush.linearGradient(listOf(callBlue, Color(0xFF2563EB)))
private val callScreenEnabled = Brush.linearGradient(listOf(Color(0xFF8B5CF6), Color(0xFF7C3AED)))

@Composable
fun AnimatedVisibilityScope.ActiveCallControls(
    visible: Boolean,
    view: MessengerCallView,
    values: PaddingValues,
    calls: MessengerCalls,
    videoRoom: MutableState<String>,
    context: Context,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    micPending: MutableState<String>,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    startScreenShare: () -> Unit,
    controlsVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState
) {
    val enabled = visible && view.joined   // every control except ending the call needs a joined call
    // The bottom inset from values is applied first, and the fixed padding is added inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(callShade)
            .padding(bottom = values.calculateBottomPadding())
            .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CallControl(
            R.string.messenger_call_speaker,
            if (view.speaker) '\uF3BA' else '\uF3B7',
            if (view.speaker) callSpeaker else SolidColor(callMuted),
            enabled,
            52.dp,
            view.speaker,
            true
        ) {
            bumpControls(controlsVisible, lastInteraction)
            calls.speaker()
        }
        CallControl(
            R.string.messenger_call_camera,
            '\uF4CD',
            if (view.camera) callVideoEnabled else SolidColor(callMuted),
            enabled,
            52.dp,
            view.camera,
            true
        ) {
            bumpControls(controlsVisible, lastInteraction)
            // The room is stored before any branch runs, so it is set whether the camera is being
            // turned off, turned on, or waiting on the permission prompt.
            videoRoom.value = view.room
            if (view.camera) calls.camera(false) else {
                if (
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    calls.camera(true)
                } else {
                    // Without the permission, the camera is not started here. Only the system
                    // request is launched.
                    cameraPermission.launch(Manifest.permission.CAMERA)
                }
            }
        }
        // Gated on visible alone, not the joined state, so a call can be ended before it is
        // joined.
        CallControl(
            R.string.messenger_call_end,
            '\uF762',
            callRed,
            visible,
            62.dp,
            filled = true
        ) {
            calls.end()
        }
        CallControl(
            R.string.messenger_call_microphone,
            if (view.microphone) '\uF460' else '\uF45F',
            if (view.microphone) SolidColor(callMuted) else callRed,
            enabled,
            52.dp,
            view.microphone,
            true,
            if (view.microphone) R.string.messenger_call_microphone_on_caption
            else R.string.messenger_call_microphone_off_caption
        ) {
            bumpControls(controlsVisible, lastInteraction)
            // Turning the microphone on goes through requestMicrophone, which receives the
            // permission launcher and micPending. Turning it off calls calls.microphone directly.
            if (view.microphone) calls.microphone(false) else {
                requestMicrophone(view, context, calls, micPermission, micPending)
            }
        }
        // Disabled while screen-share consent is pending, so a second share cannot be started on
        // top of it.
        CallControl(
            if (view.screenSharing) R.string.messenger_call_screen_stop
            else R.string.messenger_call_screen,
            '\uF625',
            if (view.screenSharing) callScreenEnabled else SolidColor(callMuted),
            enabled && !view.screenConsentPending,
            52.dp,
            view.screenSharing,
            true
        ) {
            bumpControls(controlsVisible, lastInteraction)
            if (view.screenSharing) calls.stopScreenShare() else startScreenShare()
        }
    }
}

@Composable
private fun CallControl(
    labelRes: Int,
    icon: Char,
    brush: Brush,
    enabled: Boolean,
    size: Dp,
    active: Boolean = false,
    filled: Boolean = false,
    captionRes: Int = 0,
    onClick: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier
                .size(size)
                .background(if (filled) brush else SolidColor(callMuted), CircleShape)
        ) {
            Text(
                icon.toString(),
                color = Color.White,
                style = TextStyle(
                    fontFamily = reportIcons,
                    fontSize = when (size) {
                        62.dp -> 31.sp
                        52.dp -> 26.sp
                        else -> 22.sp
                    }
                ),
                fontFamily = reportIcons
            )
        }
        // Text under a button follows three rules. The caption shows only when the control is
        // active or unfilled. Otherwise, an unfilled control shows its label, and a filled,
        // inactive control shows no text at all.
        if (captionRes != 0 && (active || !filled)) {
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(captionRes).uppercase(Locale.getDefault()),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center
            )
        } else if (!filled) {
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(labelRes).uppercase(Locale.getDefault()),
                color = Color(0xFFBFC8D2),
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center
            )
        }
    }
}

// mm:ss, prefixed with whole hours once the call passes an hour
private fun callDuration(seconds: Long): String {
    // Minutes wrap at 60 because hours are prefixed separately, and Locale.ROOT keeps the digits
    // ASCII. For example, 3725 seconds gives "1:02:05" and 59 gives "00:59". Hours are not
    // zero-padded.
    val clock = String.format(Locale.ROOT, "%02d:%02d", seconds / 60 % 60, seconds % 60)
    if (seconds >= 3600L) {
        return "${seconds / 3600}:$clock"
    }
    return clock
}
