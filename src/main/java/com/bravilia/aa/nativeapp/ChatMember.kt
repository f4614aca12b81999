/*
 * Builds a conversation member from a participant JSON row.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class ChatMember(
    val id: String,
    val name: String?,
    val role: String?,
    val avatar: String?,
) {
    companion object {
        fun read(row: JSONObject): ChatMember? {
            // Rows without a user id yield null, so callers using mapNotNull drop them; the name
            // is read from "user_name" first and "userName" only if that gives nothing.
            val id = row.chatId("user_id") ?: return null
            return ChatMember(
                id = id,
                name = row.chatText("user_name") ?: row.chatText("userName"),
                role = row.chatText("role"),
                avatar = row.chatText("avatar"),
            )
        }
    }
}
