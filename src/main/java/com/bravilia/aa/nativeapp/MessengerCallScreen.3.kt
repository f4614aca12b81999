package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource

@Composable
fun MessengerCallScreen(
    state: MessengerCallState,
    home: SessionScreen.Home?,
    insets: PaddingValues,
    model: SessionViewModel,
    requestScreenShare: () -> Unit,
) {
    val calls = model.messengerCalls
    val call = state.current
    val incoming = state.incoming
    // Held outside the key, so the panel height survives room switches and configuration changes.
    val panelHeight = rememberSaveable { mutableFloatStateOf(200f) }

    if (call != null) {
        // Back closes the people panel first, then chat, and only then minimizes.
        val backAction = remember(call, calls) {
            {
                when {
                    call.peopleOpen -> calls.showPeople(false)
                    call.chatOpen -> calls.showChat(false)
                    else -> calls.minimized = true
                }
            }
        }
        // Disabled while minimized so back reaches outer handlers.
        BackHandler(enabled = !call.minimized, onBack = backAction)
        // Keying on the room discards ActiveCall's remembered state when the call switches rooms,
        // so nothing carries over from the previous call.
        key(call.room) {
            ActiveCall(call, home, insets, model, panelHeight, requestScreenShare)
        }
    } else if (incoming != null) {
        // Back on an incoming call declines it.
        BackHandler(onBack = calls::decline)
        IncomingCall(incoming, home, insets, model)
    }

    val error = state.error
    if (error != null) {
        AlertDialog(
            onDismissRequest = calls::dismissError,
            confirmButton = {
                TextButton(onClick = calls::dismissError) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.call_title)) },
            text = { Text(stringResource(error)) },
        )
    }
}
