package com.bravilia.aa.nativeapp

/** The host's kick action on one member row of the call's people list. */
internal class CallPeopleKick(
    private val calls: MessengerCalls,
    private val member: ChatCallMember,
) : () -> Unit {
    override fun invoke() = calls.kick(member)
}
