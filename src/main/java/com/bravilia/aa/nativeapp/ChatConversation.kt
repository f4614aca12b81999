/*
 * Turns a JSON conversation row into a ChatConversation for the given actor, or returns null when
 * the row lacks an id or participants, or the actor is not a participant.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class ChatConversation(
    val id: String,
    val title: String,
    val type: String,
    val unread: Int,
    val lastMessage: ChatMessage?,
    val directContactId: String? = null,
    val participantAvatars: Map<String, String> = emptyMap(),
    val members: List<ChatMember> = emptyList(),
    val groupName: String? = null,
    val description: String? = null,
    val communityId: String? = null,
    val inboxName: String = groupName.orEmpty(),
) {
    /**
     * Only groups, and channels with a community id, count as having group info; read drops any
     * channel without a community id.
     */
    val hasGroupInfo: Boolean
        get() = type == "group" || (type == "channel" && communityId != null)

    /**
     * Direct chats always return false, even when a member has role "admin".
     */
    fun isAdministrator(actor: String): Boolean = hasGroupInfo &&
        members.any { it.id == actor && it.role == "admin" }

    companion object {
        fun read(row: JSONObject, actor: String): ChatConversation? {
            val id = row.chatId("id") ?: return null
            val participants = row.objects("participants") ?: return null
            if (participants.none { it.chatId("user_id") == actor }) return null
            // A missing type becomes "direct", and "community" is renamed "channel", so the
            // community id check below applies to both.
            val type = row.optString("type", "direct")
                .let { if (it == "community") "channel" else it }
            val communityId = row.chatId("community_id")
            if (type == "channel" && communityId == null) return null
            // Participants without a user id are skipped, and for duplicate ids only the first row
            // is kept.
            val members = participants.mapNotNull(ChatMember::read).distinctBy { it.id }
            // Only a direct chat gets a counterpart: the first member whose id differs from the
            // actor.
            val other = members.takeIf { type == "direct" }?.firstOrNull { it.id != actor }
            val group = row.chatText("name")
            // Title falls back from the counterpart's name to the row name to the id; a negative
            // unread count such as -3 is stored as 0, and inboxName is "" unless "name" is a
            // string.
            return ChatConversation(
                id = id,
                title = other?.name ?: group ?: id,
                type = type,
                unread = row.optInt("unread_count").coerceAtLeast(0),
                lastMessage = row.optJSONObject("last_message")?.let { ChatMessage.read(it, id) },
                directContactId = other?.id,
                participantAvatars = members.mapNotNull { member ->
                    member.avatar?.let { member.id to it }
                }.toMap(),
                members = members,
                groupName = group,
                description = row.chatText("description"),
                communityId = communityId,
                inboxName = row.opt("name") as? String ?: "",
            )
        }
    }
}
