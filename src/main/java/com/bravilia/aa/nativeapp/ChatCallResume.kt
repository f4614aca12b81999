/*
 * Outcomes of resuming a call; only Confirmed carries a room.
 */
package com.bravilia.aa.nativeapp

sealed interface ChatCallResume {
    data class Confirmed(val room: ChatCallRoom) : ChatCallResume
    data object Rejected : ChatCallResume
    data object Unconfirmed : ChatCallResume
}
