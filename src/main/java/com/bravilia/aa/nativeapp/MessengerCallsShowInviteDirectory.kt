package com.bravilia.aa.nativeapp

internal suspend fun MessengerCalls.showInviteDirectory(call: MessengerCalls.Active) {
    val candidates = call.transport.inviteCandidates(call.room)
    if (active === call) {
        mutableState.value.current?.let { current ->
            mutableState.value = mutableState.value.copy(
                current = current.copy(
                    inviteCandidates = if (!current.minimized && canSignal(call)) {
                        candidates
                    } else {
                        null
                    },
                    loadingInvites = false,
                ),
            )
        }
    }
    if (active === call && candidates == null) {
        showError(R.string.messenger_call_invite_failed)
    }
}
