/*
 * Builds a chat message from a JSON row for one conversation, rejecting rows that have no id or
 * that belong to another conversation. Once a row is flagged as removed, its text, photos, quote,
 * voice path and file name are all cleared. Derived properties then decide what a preview shows
 * and who may change the message.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONArray
import org.json.JSONObject

data class ChatMessage(
    val id: String,
    val conversationId: String,
    val senderId: String?,
    val author: String?,
    val text: String?,
    val type: String,
    val sentAt: String?,
    val removed: Boolean,
    val quote: String?,
    val replyId: String?,
    val editedAt: String?,
    val photos: List<String>,
    val quoteAuthor: String?,
    val voicePath: String?,
    val voiceDuration: Double?,
    val fileName: String?,
    val inboxContent: String = text.orEmpty(),
    val delivery: ChatDelivery = ChatDelivery.Sent
) {
    /**
     * The preview is null for a removed message; otherwise it is the message text.
     */
    val previewText: String?
        get() = text.takeUnless { removed }

    /**
     * Only the sender may change a message, and only while it is not removed and is not a system
     * message.
     */
    fun canChange(actor: String): Boolean =
        senderId == actor && !removed && type != "system"

    companion object {
        /**
         * Returns null when the id is missing or when conversation_id differs from the
         * conversation that was requested.
         */
        fun read(row: JSONObject, conversation: String): ChatMessage? {
            val identifier = row.chatId("id") ?: return null
            if (row.chatId("conversation_id") != conversation) return null

            // The deletion flag counts when it is the boolean true or the integer 1.
            val removed = row.opt("is_deleted") == true || row.optInt("is_deleted") == 1
            val kind = row.optString("message_type", "text")
            val reply = row.chatId("reply_to_id")

            val sourceGallery: JSONArray? = row.optJSONArray("photos")
            // Removed messages get no photos. An absent or empty photos array falls back to
            // file_url, but only for image messages. Otherwise the first ten entries are kept and
            // non-string entries are dropped, so 12 strings become 10.
            val photos = when {
                removed -> emptyList()
                sourceGallery == null || sourceGallery.length() == 0 -> {
                    if (kind == "image") listOfNotNull(row.chatText("file_url")) else emptyList()
                }
                else -> (0 until minOf(sourceGallery.length(), 10)).mapNotNull {
                    sourceGallery.opt(it) as? String
                }
            }

            // The embedded reply is used only when its conversation and id match this row and
            // reply_to_id is present.
            val source = row.optJSONObject("reply_to")
                ?.takeIf {
                    it.chatId("conversation_id") == conversation &&
                        reply != null &&
                        it.chatId("id") == reply
                }
                ?.takeIf { !removed }
            // A deleted quoted message yields a null quote, but quoteAuthor is still read from it.
            val quoteDeleted =
                source?.let { it.opt("is_deleted") == true || it.optInt("is_deleted") == 1 } == true
            val quote = source?.takeIf { !quoteDeleted }?.chatText("content")
            val voice = row.chatText("file_url")?.takeIf { kind == "voice" && !removed }
            val fileLink = row.chatText("file_url")?.takeIf { kind == "file" && !removed }
            // Keeps the text after the last slash, so "a/b/report.pdf" gives "report.pdf"; a link
            // with no slash is kept whole.
            val fileName = fileLink?.substringAfterLast('/')

            val contentText = row.chatText("content")?.takeIf { !removed }
            // The inbox copy uses the raw content value, not the normalized text
            val rawContent = (row.opt("content") as? String)?.takeIf { !removed }

            return ChatMessage(
                id = identifier,
                conversationId = conversation,
                senderId = row.chatId("sender_id"),
                author = row.chatText("sender_name"),
                text = contentText,
                type = kind,
                sentAt = row.chatText("created_at"),
                removed = removed,
                quote = quote,
                replyId = reply,
                editedAt = row.chatText("edited_at"),
                photos = photos,
                quoteAuthor = source?.chatText("sender_name"),
                voicePath = voice,
                voiceDuration = row.optDouble("audio_duration").takeIf {
                    // optDouble gives NaN for a missing value, and NaN fails this range check, so
                    // the duration becomes null.
                    voice != null && it in 0.0..86_400.0
                },
                fileName = fileName,
                inboxContent = rawContent.orEmpty(),
                delivery = ChatDelivery.read(row.opt("status") as? String)
            )
        }
    }
}
