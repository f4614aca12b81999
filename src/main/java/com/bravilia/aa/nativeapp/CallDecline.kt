package com.bravilia.aa.nativeapp

internal suspend fun declineCall(
    transport: ChatCallTransport,
    event: ChatCallEvent,
) {
    transport.decline(event.room)
}
