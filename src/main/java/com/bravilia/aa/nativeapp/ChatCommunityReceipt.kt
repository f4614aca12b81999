/*
 * Pairs an optional community with an optional member list.
 */
package com.bravilia.aa.nativeapp

data class ChatCommunityReceipt(
    val community: ChatCommunity?,
    val members: List<ChatMember>?,
)
