package com.bravilia.aa.nativeapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

// The call screen's bar actions (MessengerCallScreen's top bar and control bar): each first shows
// the controls again and restarts their hide timer.

/** Opens the in-call chat, or closes it when it is open. */
internal fun chatClick(calls: MessengerCalls, view: MessengerCallView, visible: MutableState<Boolean>, activity: MutableLongState) {
    bumpControls(visible, activity)
    calls.showChat(!view.chatOpen)
}

/** Opens the people panel, or closes it when it is open. */
internal fun peopleClick(calls: MessengerCalls, view: MessengerCallView, visible: MutableState<Boolean>, activity: MutableLongState) {
    bumpControls(visible, activity)
    calls.showPeople(!view.peopleOpen)
}

/** Loads the invite directory; the invite dialog shows once it has arrived. */
internal fun inviteClick(calls: MessengerCalls, visible: MutableState<Boolean>, activity: MutableLongState) {
    bumpControls(visible, activity)
    calls.showInviteDirectory()
}

internal fun setControlsShown(shown: MutableState<Boolean>, value: Boolean) {
    shown.value = value
}

/**
 * Turns the microphone on, asking for RECORD_AUDIO first when it is not granted; the room is kept
 * so a late answer applies only to the call it was asked for.
 */
internal fun requestMicrophone(
    view: MessengerCallView,
    context: Context,
    calls: MessengerCalls,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    pending: MutableState<String?>,
) {
    pending.value = view.room
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        calls.microphone(true)
    } else {
        permission.launch(Manifest.permission.RECORD_AUDIO)
    }
}
