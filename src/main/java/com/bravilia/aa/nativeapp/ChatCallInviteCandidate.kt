/*
 * Describes a member who may be invited, with store name, presence and call-support flags.
 */
package com.bravilia.aa.nativeapp

data class ChatCallInviteCandidate(
    val member: ChatCallMember,
    val storeName: String?,
    val online: Boolean,
    val supportsCalls: Boolean,
)
