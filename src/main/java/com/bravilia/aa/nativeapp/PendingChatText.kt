/*
 * Holds one chat text that is still pending, with its attempt count, a failure flag, photo ids
 * kept as a JSON array string, and an optional voice clip.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONArray

data class PendingChatText(
    val scope: String,
    val id: String,
    val conversationId: String,
    val content: String,
    val replyId: String?,
    val quote: String?,
    val createdAt: Long,
    val attempts: Int = 0,
    val failed: Boolean = false,
    val photoList: String = "[]",
    val voiceId: String? = null,
    val voiceSeconds: Double? = null,
) {
    val photoIds: List<String>
        get() {
            val array = JSONArray(photoList)
            return List(array.length()) { array.getString(it) }
        }

    /**
     * Yields a ChatVoiceDraft only when both voiceId and voiceSeconds are set; if either is null
     * the result is null.
     */
    val voice get() = voiceId
        ?.let { id -> voiceSeconds?.let { ChatVoiceDraft(id, it) } }
}
