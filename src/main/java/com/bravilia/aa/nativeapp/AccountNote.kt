/*
 * Models one account note and builds it from a JSON row. The companion's read drops a row when it
 * fails the organization check, lacks an id or author id, or when the profile is neither its
 * author nor one of its recipients. The derived properties summarize the check items and media
 * lists, and matches applies a case-insensitive text search together with one NotesFilter choice,
 * so notes built by read can then be filtered with matches.
 */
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
     * Null when there is no audio; audio without seconds gives 0.0, so "no audio" stays distinct
     * from "unknown length".
     */
    val audioDuration: Double? get() = media.audio?.let { media.seconds?.toDouble() ?: 0.0 }

    val photos: Int get() = media.photos.size

    /**
     * A note with no deadline, or one already completed, is never overdue; the strict comparison
     * means a deadline equal to now is not yet overdue.
     */
    fun overdue(now: Date): Boolean =
        deadline?.let { !completed && it.millis < now.time } ?: false

    /**
     * Both tests must pass. An empty query skips the search; otherwise at least one non-null field
     * of text, product and authorName must contain the query, so "milk" matches a product named
     * "Milk 1L".
     */
    fun matches(query: String, filter: NotesFilter, actor: String, now: Date): Boolean {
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
            // The second argument is the negation of verifiedTenant, so the default false passes
            // true.
            if (!row.matchesNotesOrganization(profile.organization, !verifiedTenant)) {
                return null
            }
            // A row missing either identifier yields no note.
            val id = row.lockId("id") ?: return null
            val author = row.lockId("author_id") ?: return null
            // Recipients without a recipient_id are skipped; a missing name becomes "" and a
            // missing status "pending".
            val recipients = row.optJSONArray("recipients").objects().mapNotNull { item ->
                val recipientId = item.lockId("recipient_id") ?: return@mapNotNull null
                val executor = item.storefrontText("recipient_name") ?: ""
                NotePerson(
                    recipientId,
                    executor,
                    item.flag("is_read"),
                    item.storefrontText("executor_status") ?: "pending",
                    item.storefrontText("store_name")
                )
            }
            // Only the author or one of the recipients may see the note
            val inScope = author == profile.id ||
                recipients.any { it.id == profile.id }
            if (!inScope) return null
            // Keeps each NoteCheck whose key is flagged in the row, in the order values() returns
            // them.
            val checkItems = NoteCheck.values()
                .filter { row.flag(it.key) }
            val media = NoteMedia.read(row)
            // Stored as JSON text, so hasProductSnapshot is true only when the row held this
            // object.
            val snapshot = row.optJSONObject("product_snapshot")
            // Negative comment counts are clamped to zero, so -3 becomes 0; a missing task status
            // defaults to "sent".
            return AccountNote(
                id = id,
                author = author,
                authorName = row.noteSearchText("author_name") ?: "",
                role = row.storefrontText("author_role"),
                store = row.storefrontText("author_store_code") ?: row.storefrontText("author_store_name"),
                text = row.noteSearchText("text"),
                product = row.noteSearchText("product_name"),
                created = row.storefrontText("created_at") ?: "",
                read = row.flag("is_read"),
                pinned = row.flag("is_pinned"),
                deadline = row.storefrontText("deadline")?.let { NoteDeadline.read(it) },
                completed = row.flag("is_completed"),
                task = row.flag("is_task"),
                status = row.storefrontText("task_status") ?: "sent",
                checkItems = checkItems,
                media = media,
                comments = row.optInt("comment_count").coerceAtLeast(0),
                unreadComments = row.optInt("unread_comment_count").coerceAtLeast(0),
                recipients = recipients,
                productId = row.lockId("product_id"),
                productStore = row.storefrontText("store_code"),
                productSnapshot = snapshot?.toString()
            )
        }
    }
}
