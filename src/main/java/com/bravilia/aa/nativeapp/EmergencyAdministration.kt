/*
 * Runs emergency broadcast admin actions through EmergencyInbox.adminRequest, turning JSON replies
 * into entries and readers and reporting writes as success flags. Every public method goes through
 * request, where a null reply counts as failure. List replies go through parse, so one malformed
 * element discards the whole list.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal class EmergencyAdministration(private val inbox: EmergencyInbox) {
    suspend fun list(): List<EmergencyAdminEntry>? {
        val payload = request("list") ?: return null
        val array = payload.optJSONArray("broadcasts") ?: return null
        // Each field is checked strictly: an id of "7" or 7 becomes 7, but 0 or "x" rejects the
        // item; is_active counts true, 1, "1" or "true" as active; a negative read_count becomes
        // 0.
        return parse(array) { item ->
            EmergencyAdminEntry(
                id = item.opt("id")?.toString()?.toIntOrNull()?.takeIf { it > 0 } ?: return@parse null,
                sender = text(item, "sender_name"),
                title = item.opt("title") as? String ?: return@parse null,
                message = item.opt("message") as? String ?: return@parse null,
                active = item.opt("is_active") in listOf(true, 1, 1L, "1", "true"),
                createdAt = text(item, "created_at"),
                readCount = item.optInt("read_count").coerceAtLeast(0)
            )
        }
    }

    suspend fun readers(id: Int): List<EmergencyReader>? {
        val payload = request("reads", identity(id)) ?: return null
        val array = payload.optJSONArray("reads") ?: return null
        return parse(array) { item ->
            val user = item.opt("user_id")?.toString()?.takeIf(String::isNotBlank) ?: return@parse null
            // A JSON null in user_id is JSONObject.NULL, whose toString is "null", so it passes
            // the blank check and is rejected here.
            if (user == "null") return@parse null
            EmergencyReader(
                id = user,
                name = text(item, "full_name"),
                readAt = text(item, "read_at"),
                avatarUrl = text(item, "avatar").takeIf(String::isNotBlank)
            )
        }
    }

    suspend fun save(id: Int?, title: String, message: String): Boolean {
        val payload = JSONObject()
            .put("title", title.trim())
            .put("message", message.trim())
        // Only edits carry broadcast_id; without an id the action is send.
        if (id != null) payload.put("broadcast_id", id)
        return request(if (id == null) "send" else "update", payload) != null
    }

    suspend fun toggle(entry: EmergencyAdminEntry): Boolean = if (!entry.active) {
        // Reactivating sends a new broadcast with the same title and message rather than reviving
        // the entry's id.
        save(null, entry.title, entry.message)
    } else {
        request("deactivate", identity(entry.id)) != null
    }

    suspend fun delete(id: Int): Boolean =
        request("delete", identity(id)) != null

    private suspend fun request(action: String, payload: JSONObject = JSONObject()): JSONObject? =
        inbox.adminRequest(action, payload)

    private fun identity(id: Int): JSONObject = JSONObject().put("broadcast_id", id)

    private fun text(json: JSONObject, key: String): String = json.opt(key) as? String ?: ""

    // Yields null as soon as any element is not an object or cannot be transformed.
    private inline fun <T : Any> parse(array: JSONArray, transform: (JSONObject) -> T?): List<T>? =
        buildList {
            for (index in 0 until array.length()) {
                // Since parse and buildList are inline, return null leaves parse itself and drops
                // the partly built list.
                add(transform(array.optJSONObject(index) ?: return null) ?: return null)
            }
        }
}
