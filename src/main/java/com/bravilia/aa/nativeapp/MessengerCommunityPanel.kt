/*
 * Community panel state: random ids by default, the page, optional channel and member lists, and
 * loading, saving and failure flags.
 */
package com.bravilia.aa.nativeapp

import java.util.UUID

data class MessengerCommunityPanel(
    val id: String = UUID.randomUUID().toString(),
    val requestId: String = UUID.randomUUID().toString(),
    val newChannelId: String = UUID.randomUUID().toString(),
    val page: CommunityPage = CommunityPage.Info,
    val channelId: String? = null,
    val members: List<ChatMember>? = null,
    val channelMembers: List<ChatMember>? = null,
    val contacts: List<ChatContact>? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val failed: Boolean = false,
) {
    /**
     * Null channelMembers counts as empty, so the result is then false for any actor.
     */
    fun channelAdmin(actor: String): Boolean = channelMembers.orEmpty().any {
        it.id == actor && it.role == "admin"
    }
}
