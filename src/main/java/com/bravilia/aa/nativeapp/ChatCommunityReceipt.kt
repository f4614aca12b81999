package com.bravilia.aa.nativeapp

/**
 * Either field can be null on its own.
 */
internal data class ChatCommunityReceipt(
    val community: ChatCommunity?,
    val members: List<ChatMember>?,
)
