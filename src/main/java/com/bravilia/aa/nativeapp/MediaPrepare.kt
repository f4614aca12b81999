package com.bravilia.aa.nativeapp

internal suspend fun prepareMedia(
    media: AndroidCallMedia,
    id: String,
    call: MessengerCalls.Active,
) {
    media.prepare(
        id,
        call.transport.actor > id,
    )
}
