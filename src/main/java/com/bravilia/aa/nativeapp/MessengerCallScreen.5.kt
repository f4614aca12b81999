package com.bravilia.aa.nativeapp

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

// MARK: - Active call

private val callBlue = Color(0xFF3B82F6)

@Composable
private fun ActiveCall(view: MessengerCallView, home: SessionScreen.Home, values: PaddingValues, model: SessionViewModel, compactTop: MutableFloatState, requestScreenShare: () -> Unit) {
    val calls = model.messengerCalls
    val context = LocalContext.current
    val activity = context as? Activity
    // Keep the screen on while the call screen is shown.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    // The rooms are kept with rememberSaveable so the room check still works if the activity is
    // recreated while the permission dialog is showing.
    var microphoneRoom by rememberSaveable { mutableStateOf<String?>(null) }
    var cameraRoom by rememberSaveable { mutableStateOf<String?>(null) }
    var deviceSheetOpen by rememberSaveable { mutableStateOf(false) }
    // The result is applied only if the current call is still the room the request was made for,
    // so a late answer from an ended or switched call leaves the new call's microphone alone.
    val microphoneLauncher =
            rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted
        ->
        if (calls.state.value.current?.room == microphoneRoom) calls.microphone(granted)
    }
    // The same room check as for the microphone keeps a late camera permission result from
    // toggling the camera of a different call.
    val cameraLauncher =
            rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted
        ->
        if (calls.state.value.current?.room == cameraRoom) calls.camera(granted)
    }
    // Request the microphone once the call is joined.
    LaunchedEffect(view.room, view.joined) {
        // This runs again whenever the room or joined state changes, but asks only when
        // claimInitialMicrophone returns true for this room. If permission is already granted, the
        // microphone is turned on without showing a dialog.
        if (view.joined && calls.claimInitialMicrophone(view.room)) {
            microphoneRoom = view.room
            if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
            ) calls.microphone(true) else microphoneLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // Placement is saved with callPreviewSaver. Because it is created before the minimized return,
    // the preview keeps its position through minimize and restore.
    val placement = rememberSaveable(stateSaver = callPreviewSaver) {
        mutableStateOf(CallPreviewPlacement())
    }
    // Everything above the early return is still set up while minimized, so the screen stays on
    // and the launchers and saved state stay registered.
    if (view.minimized) {
        CompactCallButton(compactTop, values) { calls.setMinimized(false) }
        return
    }
    val connected = view.elapsedSince != null
    // This is null unless there is exactly one member. The header then falls back to view.title.
    val peer = view.members.singleOrNull()
    // Only remote video tracks marked as camera or screen count. Any other key in remoteVideo does
    // not enable auto-hide.
    val hasVideo =
            view.remoteVideo.keys.any { it in view.remoteCamera || it in view.remoteScreen }
    // Controls visibility: shown by default, hidden after inactivity during video, tap to toggle.
    var controlsVisible by remember { mutableStateOf(true) }
    // This is a counter, not a time. It is a key of the hide effect, so bumping it cancels the
    // pending delay and starts a fresh 3 second wait.
    var controlsActivity by remember { mutableLongStateOf(0L) }
    // Hide the controls 3 seconds after the last activity while video is shown.
    LaunchedEffect(hasVideo, controlsVisible, controlsActivity) {
        // Without remote video the controls are forced visible and the timer never runs.
        if (!hasVideo) {
            controlsVisible = true
        } else if (controlsVisible) {
            delay(3_000)
            controlsVisible = false
        }
    }
    // Elapsed time — ticks every 0.5 s once the call is connected.
    val connectedAt = view.elapsedSince
    // Keyed on connectedAt, so a new connection time resets the counter to 0.
    val elapsed = remember(connectedAt) { mutableLongStateOf(0L) }
    LaunchedEffect(connectedAt) {
        // Before the call connects the counter stays at 0 and nothing ticks.
        connectedAt ?: return@LaunchedEffect
        while (true) {
            // connectedAt is read on the elapsedRealtime clock, so time spent asleep still counts.
            // For example, 75_400 − 10_000 = 65_400 ms, which is 65 s. Ticking every 500 ms keeps
            // the display within half a second of the real value.
            elapsed.longValue = (SystemClock.elapsedRealtime() - connectedAt) / 1_000
            delay(500)
        }
    }
    val controlsShown = !hasVideo || controlsVisible

    // Keying on hasVideo restarts gesture detection when video appears or goes. Without video, no
    // tap handler is installed.
    Box(Modifier.fillMaxSize().background(Color.Black).imePadding().pointerInput(hasVideo) {
                if (hasVideo) {
                    detectTapGestures(
                            onTap = {
                                if (controlsVisible) {
                                    controlsVisible = false
                                } else {
                                    controlsVisible = true
                                    // Showing also bumps the counter so the hide timer restarts.
                                    // Hiding does not need a timer.
                                    controlsActivity += 1
                                }
                            }
                    )
                }
            }) {
        // Video / avatar area, full screen.
        if (connected && view.members.isNotEmpty()) {
            CallParticipants(view, home, model, Modifier.fillMaxSize())
        }
        // Before connect: a centered large avatar and name.
        if (!connected) {
            Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CallAvatar(view.title, peer, home, 112.dp, model)
                Spacer(Modifier.height(22.dp))
                Text(
                        view.title,
                        color = Color.White,
                        fontSize = 24.sp,
                        fontFamily = storefrontFont,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(10.dp))
                Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = callBlue,
                            strokeWidth = 2.dp
                    )
                    Text(
                            stringResource(
                                    if (view.joined)
                                            R.string.messenger_call_waiting
                                    else
                                            R.string.messenger_call_connecting
                            ),
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 16.sp
                    )
                }
            }
        }

        // Connected: name and call duration at the top, over the video.
        if (connected) {
            val shadow =
                    Shadow(
                            color = Color.Black.copy(alpha = 0.54f),
                            offset = Offset.Zero,
                            blurRadius = with(LocalDensity.current) { 6.dp.toPx() }
                    )
            Column(
                    modifier =
                            Modifier.align(Alignment.TopCenter)
                                    .padding(top = values.calculateTopPadding() + 60.dp)
                                    .padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val headerTitle = peer?.name ?: view.title
                Text(
                        headerTitle,
                        style =
                                TextStyle(
                                        color = Color.White,
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = storefrontFont,
                                        shadow = shadow,
                                        textAlign = TextAlign.Center
                                )
                )
                Spacer(Modifier.height(4.dp))
                Text(
                        text = callDuration(elapsed.longValue),
                        style =
                                TextStyle(
                                        color = Color.White.copy(alpha = 0.8f),
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                        fontFamily = storefrontFont,
                                        fontFeatureSettings = "tnum",
                                        shadow =
                                                shadow.copy(
                                                        blurRadius =
                                                                with(LocalDensity.current) {
                                                                    4.dp.toPx()
                                                                }
                                                )
                                )
                )
            }
        }
        // Flip camera button — bottom-end of the call area when a camera is active and switchable.
        if (view.camera && view.canSwitchCamera) {
            AnimatedVisibility(
                    visible = controlsShown,
                    enter =
                            androidx.compose.animation.fadeIn(
                                    androidx.compose.animation.core.tween(300)
                            ),
                    exit =
                            androidx.compose.animation.fadeOut(
                                    androidx.compose.animation.core.tween(300)
                            ),
                    modifier =
                            Modifier.align(Alignment.BottomEnd)
                                    .padding(
                                            end = 14.dp,
                                            bottom = values.calculateBottomPadding() + 92.dp
                                    )
            ) {
                val switchCameraLabel = stringResource(R.string.messenger_call_switch_camera)
                // Taps are disabled while the controls are faded out and while a switch is already
                // in progress.
                Box(
                        Modifier.size(44.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.5f))
                                .border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape)
                                .semantics {
                                    contentDescription = switchCameraLabel
                                }
                                .clickable(
                                        role = Role.Button,
                                        enabled = controlsShown && !view.switchingCamera
                                ) {
                                    // A tap keeps the controls on screen and restarts their hide
                                    // timer before switching.
                                    controlsVisible = true
                                    controlsActivity += 1
                                    calls.switchCamera()
                                },
                        contentAlignment = Alignment.Center
                ) { ReportGlyph('\uf49f', Color.White, 20) }
            }
        }
        // Floating self-preview.
        val eglCtx = view.egl
        val self = view.localVideo
        if (view.camera && eglCtx != null && self != null) {
            // The preview only appears when both the EGL context and the local track exist. The
            // fourth argument is the muted state, which is the inverse of view.microphone.
            CallCameraPreview(self, eglCtx, view.frontCamera, !view.microphone, placement)
        }

        // Top bar overlay
        AnimatedVisibility(
                visible = controlsShown,
                enter =
                        androidx.compose.animation.fadeIn(
                                androidx.compose.animation.core.tween(300)
                        ),
                exit =
                        androidx.compose.animation.fadeOut(
                                androidx.compose.animation.core.tween(300)
                        ),
                modifier = Modifier.align(Alignment.TopCenter)
        ) {
            TopCallOverlay(
                    values,
                    controlsShown,
                    calls,
                    view,
                    deviceSheetOpen,
                    { deviceSheetOpen = it },
                    controlsVisible,
                    { controlsVisible = it },
                    controlsActivity,
                    { controlsActivity = it }
            )
        }

        // Bottom control bar overlay
        AnimatedVisibility(
                visible = controlsShown,
                enter =
                        androidx.compose.animation.fadeIn(
                                androidx.compose.animation.core.tween(300)
                        ),
                exit =
                        androidx.compose.animation.fadeOut(
                                androidx.compose.animation.core.tween(300)
                        ),
                modifier = Modifier.align(Alignment.BottomCenter)
        ) {
            BottomCallOverlay(
                    controlsShown,
                    view,
                    values,
                    calls,
                    cameraRoom,
                    { cameraRoom = it },
                    context,
                    cameraLauncher,
                    microphoneRoom,
                    { microphoneRoom = it },
                    microphoneLauncher,
                    requestScreenShare,
                    controlsVisible,
                    { controlsVisible = it },
                    controlsActivity,
                    { controlsActivity = it }
            )
        }

        if (view.chatOpen) {
            CallChatPanel(
                    view,
                    calls,
                    Modifier.align(Alignment.CenterEnd).padding(values)
            )
        }
        // The banner is hidden while the people or chat panel is open, so it never covers those
        // panels.
        if (view.pending.isNotEmpty() && !view.peopleOpen && !view.chatOpen) {
            CallPendingBanner(
                    view.pending,
                    Modifier.align(Alignment.TopCenter)
                            .padding(top = values.calculateTopPadding() + 102.dp)
            )
        }
        if (view.peopleOpen) CallPeoplePanel(view, values, home, model)
    }
    // The sheet is drawn outside the Box, so it is not clipped by the call area. Closing it shows
    // the controls and restarts their hide timer.
    if (deviceSheetOpen) {
        CallDeviceSheet(calls) {
            deviceSheetOpen = false
            controlsVisible = true
            controlsActivity += 1
        }
    }
    // The dialog is shown whenever inviteCandidates is non-null, but only when the call is not
    // minimized.
    view.inviteCandidates?.let { users -> CallInviteDialog(view, users, home, model) }
}
