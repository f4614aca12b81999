/*
 * Lists the outcomes of a call invite; only Pending carries data, a milliseconds count.
 */
package com.bravilia.aa.nativeapp

sealed interface ChatCallInviteResult {
    data class Pending(val milliseconds: Long) : ChatCallInviteResult
    data object AlreadyPending : ChatCallInviteResult
    data object Rejected : ChatCallInviteResult
    data object Busy : ChatCallInviteResult
    data object Outdated : ChatCallInviteResult
}
