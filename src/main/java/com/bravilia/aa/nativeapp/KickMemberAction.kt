/*
 * Zero-argument callback that passes its fixed member to calls.kick on each invocation.
 */
package com.bravilia.aa.nativeapp

private class KickMemberAction(
    private val calls: MessengerCalls,
    private val member: ChatCallMember,
) : Function0<Unit> {
    override fun invoke() {
        calls.kick(member)
    }
}
