package com.bravilia.aa.nativeapp

import io.socket.client.Socket

internal suspend fun MessengerCalls.resumeCall(
    call: MessengerCalls.Active,
    chat: AccountChat,
    socket: Socket,
    media: AndroidCallMedia,
) {
    val result = call.transport.resume(call.room)
    if (active !== call) return
    if (chat.peer.value !== socket || !socket.connected()) return
    call.recoveryRequest = null
    when (result) {
        is ChatCallResume.Confirmed -> {
            val room = result.room
            val members = room.members.filter { it.id != call.transport.actor }
            val ids = members.mapTo(linkedSetOf()) { it.id }
            (
                mutableState.value.current
                    ?.members
                    ?.filterNot { it.id in ids }
                    ?: emptyList()
            ).forEach { media.remove(it.id) }
            refreshPending(call, room.pending, ids)
            if (active === call) {
                mutableState.value.current?.let { current ->
                    mutableState.value = mutableState.value.copy(
                        current = current.copy(
                            members = members,
                            host = room.hostId == call.transport.actor,
                            connected = current.connected.intersect(ids),
                            remoteVideo = current.remoteVideo.filterKeys { it in ids },
                            remoteCamera = current.remoteCamera.intersect(ids),
                            remoteScreen = current.remoteScreen.intersect(ids),
                            remoteMuted = current.remoteMuted.intersect(ids),
                        ),
                    )
                }
            }
            media.refreshIceServers(room.iceServers)
            call.recoveryDeadline?.cancel()
            call.recoveryDeadline = null
            publishMedia(call)
            (call.waiting)
                .forEach { pending -> dispatch(call, pending) }
            call.waiting.clear()
            members.forEach { member ->
                negotiate(call) {
                    if (call.recoveryDeadline == null) {
                        media.restartIce(member.id, true)
                    }
                }
            }
        }
        ChatCallResume.Rejected -> fail(
            call,
            R.string.messenger_call_disconnected,
        )
        ChatCallResume.Unconfirmed -> Unit
    }
}
