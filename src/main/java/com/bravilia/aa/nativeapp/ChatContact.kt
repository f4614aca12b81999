/*
 * Parses a contact JSON row into a ChatContact, or returns null when the row fails the profile's
 * organization check, has no id, or carries the profile's own id.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class ChatContact(
    val id: String,
    val name: String,
    val store: String?,
    val online: Boolean,
    val role: String,
    val lastSeen: String?,
    val avatar: String?,
    val inboxName: String = name,
) {
    companion object {
        fun read(row: JSONObject, profile: Profile): ChatContact? {
            if (!row.matchesOrganization(profile.organization)) return null
            val id = row.chatId("id")?.takeIf { it != profile.id } ?: return null
            // The name falls back to the id, but inboxName takes the raw name only when it is a
            // JSON string and is otherwise empty, and role defaults to empty.
            return ChatContact(
                id = id,
                name = row.chatText("name") ?: id,
                store = row.chatText("storeName"),
                online = row.optBoolean("is_online"),
                role = row.chatText("role").orEmpty(),
                lastSeen = row.chatText("lastSeenAt"),
                avatar = row.chatText("avatar"),
                inboxName = row.opt("name") as? String ?: "",
            )
        }
    }
}
