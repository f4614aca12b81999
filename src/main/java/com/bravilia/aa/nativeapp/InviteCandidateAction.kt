/*
 * Zero-argument callback that passes its fixed candidate to calls.invite each time it runs.
 */
package com.bravilia.aa.nativeapp

internal class InviteCandidateAction(
    private val calls: MessengerCalls,
    private val candidate: ChatCallInviteCandidate,
) : Function0<Unit> {
    override fun invoke() {
        calls.invite(candidate)
    }
}
