/*
 * Pairs a call member with a milliseconds count for a pending entry.
 */
package com.bravilia.aa.nativeapp

data class ChatCallPending(
    val member: ChatCallMember,
    val milliseconds: Long,
)
