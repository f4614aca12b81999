package com.bravilia.aa.nativeapp

import java.util.UUID

internal suspend fun MessengerCalls.runStart(
    transport: ChatCallTransport,
    conversation: ChatConversation,
    id: UUID?,
    attempt: MessengerCalls.Active,
) {
    // A null id throws here, before the transport starts any room.
    val room = transport.start(conversation, id!!)
    // A newer call replaced this attempt meanwhile: give the started room back.
    if (active !== attempt) {
        room?.let { transport.leave(it) }
        return
    }
    if (room == null) fail(attempt, R.string.messenger_call_unavailable) else join(attempt)
}
