package com.bravilia.aa.nativeapp

internal suspend fun MessengerCalls.sendText(
    call: MessengerCalls.Active,
    text: String,
    view: MessengerCallView,
) {
    val sent = call.transport.text(call.room, text)
    if (active !== call) return
    if (sent) {
        append(call, context.getString(R.string.messenger_call_you), text, true)
    } else {
        showError(R.string.messenger_call_send_failed)
    }
    if (active !== call) return
    mutableState.value.current?.let { current ->
        mutableState.value = mutableState.value.copy(
            current = current.copy(
                draft = if (sent && current.draft == view.draft) {
                    ""
                } else {
                    current.draft
                },
                sending = false,
            ),
        )
    }
}
