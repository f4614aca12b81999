/*
 * After the invite timeout, drops the unanswered member and closes an emptied call.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.delay

internal suspend fun MessengerCalls.trackPendingInvite(
    pending: ChatCallPending,
    call: MessengerCalls.Active,
    member: ChatCallMember,
) {
    delay(pending.milliseconds)
    // Skip when a newer call replaced this one.
    if (active !== call) return
    call.pendingInvites.remove(member.id)
    forgetPending(call, member.id)
    closeIfEmpty(call, R.string.messenger_call_no_answer)
}
