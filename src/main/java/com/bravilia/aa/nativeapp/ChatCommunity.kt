/*
 * Parses a community JSON row into a ChatCommunity, or returns null when the row fails the
 * organization check or has no id. Each nested channel row is kept only if its community_id
 * matches this id, it passes the same organization check, and its type is community or channel,
 * with a missing type counting as community. Kept channels become channel-type conversations,
 * deduplicated by id so that the first one wins.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class ChatCommunity(
    val id: String,
    val name: String,
    val description: String?,
    val channels: List<ChatConversation>,
    val administrator: Boolean = false,
) {
    companion object {
        fun read(row: JSONObject, organization: String): ChatCommunity? {
            if (!row.matchesOrganization(organization)) return null
            val id = row.chatId("id") ?: return null
            val channels = row.objects("channels").orEmpty().mapNotNull { channel ->
                if (
                    channel.chatId("community_id") != id ||
                    !channel.matchesOrganization(organization) ||
                    channel.optString("type", "community") !in listOf("community", "channel")
                ) return@mapNotNull null
                val resolvedId = channel.chatId("id") ?: return@mapNotNull null
                val channelName = channel.chatText("name")
                val nestedLast = channel.optJSONObject("last_message")
                // The title falls back to the channel id while groupName stays null, and a
                // negative unread count such as -3 is clamped to 0.
                ChatConversation(
                    id = resolvedId,
                    title = channelName ?: resolvedId,
                    type = "channel",
                    unread = channel.optInt("unread_count").coerceAtLeast(0),
                    lastMessage = nestedLast?.let { ChatMessage.read(it, resolvedId) },
                    groupName = channelName,
                    description = channel.chatText("description"),
                    communityId = id,
                )
            }.distinctBy { it.id }
            // A missing name falls back to the id, and administrator is true only when member_role
            // is exactly admin.
            return ChatCommunity(
                id = id,
                name = row.chatText("name") ?: id,
                description = row.chatText("description"),
                channels = channels,
                administrator = row.optString("member_role") == "admin",
            )
        }
    }
}
