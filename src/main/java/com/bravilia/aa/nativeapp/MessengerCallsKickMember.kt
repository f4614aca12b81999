package com.bravilia.aa.nativeapp

internal suspend fun MessengerCalls.kickMember(
    call: MessengerCalls.Active,
    member: ChatCallMember,
) {
    val kicked = call.transport.kick(call.room, member.id)
    call.removing.remove(member.id)
    if (active === call && !kicked) {
        showError(R.string.messenger_call_kick_failed)
    }
}
