package com.bravilia.aa.nativeapp

import java.util.Date
import org.json.JSONObject

data class AccountNote(
    val id: String,
    val author: String,
    val authorName: String,
    val role: String?,
    val store: String?,
    val text: String?,
    val product: String?,
    val created: String,
    val read: Boolean,
    val pinned: Boolean,
    val deadline: NoteDeadline?,
    val completed: Boolean,
    val task: Boolean,
    val status: String,
    val checkItems: List<NoteCheck>,
    val media: NoteMedia,
    val comments: Int,
    val unreadComments: Int,
    val recipients: List<NotePerson>,
    val productId: String? = null,
    val productStore: String? = null,
    val productSnapshot: String? = null
) {
    val hasProductSnapshot: Boolean get() = productSnapshot != null

    val checks: Int get() = checkItems.size

    /**
     * Null when there is no audio. With audio but no seconds it is 0.0, so callers can tell "no
     * audio" from "unknown length".
     */
    val audioDuration: Double? get() = media.audio?.let { media.seconds?.toDouble() ?: 0.0 }

    val photos: Int get() = media.photos.size

    /**
     * The comparison is strict, so a deadline equal to now is not overdue yet. Completed notes and
     * notes without a deadline are never overdue.
     */
    fun overdue(now: Date): Boolean =
        deadline?.let { !completed && it.millis < now.time } ?: false

    fun matches(query: String, filter: NotesFilter, actor: String, now: Date): Boolean {
        // An empty query skips text search. Otherwise text, product or author name must contain
        // it, ignoring case, and null fields are skipped.
        if (query.isNotEmpty()) {
            val fields = listOfNotNull(text, product, authorName)
            if (fields.none { it.contains(query, ignoreCase = true) }) return false
        }
        return when (filter) {
            NotesFilter.All -> true
            NotesFilter.Mine -> author == actor
            NotesFilter.Pinned -> pinned
            NotesFilter.Unread -> !read
            NotesFilter.Overdue -> overdue(now)
        }
    }

    companion object {
        fun read(row: JSONObject, profile: Profile, verifiedTenant: Boolean = false): AccountNote? {
            // A row that fails the organization check yields null before any other field is read.
            if (!matchesNotesOrganization(row, profile.organization, !verifiedTenant)) {
                return null
            }
            // A missing note id or author id discards the whole row rather than building a partial
            // note.
            val id = lockId(row, "id") ?: return null
            val author = lockId(row, "author_id") ?: return null
            // Recipients are parsed before the scope check below, which needs their ids. Entries
            // without a recipient id are dropped; a missing name becomes empty and a missing
            // status becomes "pending".
            val recipients = objects(row.optJSONArray("recipients")).mapNotNull { item ->
                val recipientId = lockId(item, "recipient_id") ?: return@mapNotNull null
                val executor = storefrontText(item, "recipient_name") ?: ""
                NotePerson(
                    recipientId,
                    executor,
                    flag(item, "is_read"),
                    storefrontText(item, "executor_status") ?: "pending",
                    storefrontText(item, "store_name")
                )
            }
            // Only the author or one of the recipients may see the note
            val inScope = author == profile.id ||
                recipients.any { it.id == profile.id }
            if (!inScope) return null
            // Items keep the enum's declaration order, one for each flag set on the row.
            val checkItems = NoteCheck.values()
                .filter { flag(row, it.key) }
            val media = NoteMedia.read(row)
            val snapshot = row.optJSONObject("product_snapshot")
            // Negative comment counts are clamped to 0.
            return AccountNote(
                id = id,
                author = author,
                authorName = noteSearchText(row, "author_name") ?: "",
                role = storefrontText(row, "author_role"),
                store = storefrontText(row, "author_store_code") ?: storefrontText(row, "author_store_name"),
                text = noteSearchText(row, "text"),
                product = noteSearchText(row, "product_name"),
                created = storefrontText(row, "created_at") ?: "",
                read = flag(row, "is_read"),
                pinned = flag(row, "is_pinned"),
                deadline = storefrontText(row, "deadline")?.let { NoteDeadline.read(it) },
                completed = flag(row, "is_completed"),
                task = flag(row, "is_task"),
                status = storefrontText(row, "task_status") ?: "sent",
                checkItems = checkItems,
                media = media,
                comments = row.optInt("comment_count").coerceAtLeast(0),
                unreadComments = row.optInt("unread_comment_count").coerceAtLeast(0),
                recipients = recipients,
                productId = lockId(row, "product_id"),
                productStore = storefrontText(row, "store_code"),
                productSnapshot = snapshot?.toString()
            )
        }
    }
}
