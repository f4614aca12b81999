/*
 * Runs note operations over a Socket.IO socket: each public method builds a JSON payload, sends it
 * through call or callVerified, and accepts the ack only if its fields echo the expected ids and
 * organization, returning null or false otherwise. The socket is the shared state, held in a state
 * flow; bind installs it, and unbind clears it only while it is still that same socket, so an old
 * connection cannot remove a newer one. Methods use callVerified when the session has a
 * chatSession and call when it has none. Top-level helpers order notes, read flags and check media
 * paths.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

class AccountNotes(
    val session: Session,
) {
    /**
     * Methods that wait suspend on filterNotNull().first() until bind supplies a socket, limited
     * only by their own timeouts.
     */
    private val peer = MutableStateFlow<Socket?>(null)

    fun bind(socket: Socket) { this.peer.value = socket }
    fun unbind(socket: Socket) { this.peer.compareAndSet(socket, null) }

    /**
     * Without a chatSession only page 1 can be fetched, and only that request sends per_page. The
     * last NotesPage argument is true only in verified mode when the raw array held exactly 50
     * entries, counted before bad rows and duplicates are dropped, so 50 rows with 2 duplicates
     * still give true with 48 notes.
     */
    suspend fun page(index: Int = 1): NotesPage? {
        val verified = session.chatSession != null
        if (index < 1 || !verified && index != 1) return null
        val body = JSONObject().put("page", index)
        val value = if (verified) {
            callVerified("notes:verified:list", body)
        } else {
            call("notes:list", body.put("per_page", NotesPageSize))
        } ?: return null
        val raw = value.optJSONArray("notes") ?: return null
        // A missing or negative unread_count rejects the whole page instead of defaulting.
        val unread = value.optInt("unread_count", -1)
        if (unread < 0) return null
        // distinctBy keeps the first note with each id, and noteOrder then puts pinned notes
        // first, newest first within each group.
        val list = raw.objects()
            .mapNotNull { AccountNote.read(it, session.profile, verified) }
            .distinctBy { it.id }
            .sortedWith(noteOrder)
        return NotesPage(list, unread, index, verified && raw.length() == NotesPageSize)
    }

    /**
     * The 5-second limit covers both waiting for a socket and waiting for the ack, and a timeout
     * yields null.
     */
    suspend fun frequentRecipients(): List<String>? = withTimeoutOrNull(5_000) {
        val active = peer.filterNotNull().first()
        val profile = session.profile
        val value = active.awaitAck(
            "notes:frequent_recipients",
            JSONObject().put("sender_id", profile.id).put("limit", 3),
        ) ?: return@withTimeoutOrNull null
        // If the socket was replaced or dropped while waiting, the ack is discarded.
        if (peer.value !== active || !active.connected()) return@withTimeoutOrNull null
        // success must be exactly Boolean true, and sender_id or user_id may be absent but must
        // equal the profile id when present.
        if (value.opt("success") != true ||
            !value.matchesOrganization(profile.organization, required = true) ||
            listOf("sender_id", "user_id").any {
                value.has(it) && value.lockId(it) != profile.id
            }
        ) {
            return@withTimeoutOrNull null
        }
        val raw = value.optJSONArray("recipients") ?: return@withTimeoutOrNull null
        // At most three rows are read, so fewer than three ids can come back once unreadable rows
        // and duplicates drop out.
        raw.objects().take(3)
            .mapNotNull { it.lockId("recipient_id") }
            .distinct()
    }

    suspend fun notifyRecipients(noteId: String): Boolean {
        // Ids must be 1 to 10 digits with no leading zero, so "42" passes but "042" and "0" fail;
        // waitForConnection false makes the call fail at once when no socket is bound.
        if (!Regex("[1-9][0-9]{0,9}").matches(noteId)) return false
        return callVerified(
            "notes:verified:send",
            JSONObject().put("note_id", noteId),
            waitForConnection = false,
        ) != null
    }

    suspend fun markRead(id: String): Boolean {
        // The unverified path needs the ack to echo note_id, while the verified path accepts a
        // missing note_id but rejects a different one.
        if (session.chatSession == null) return call("notes:read", JSONObject().put("note_id", id))?.lockId("note_id") == id
        if (!Regex("[1-9][0-9]{0,9}").matches(id)) return false
        return callVerified("notes:verified:read", JSONObject().put("note_id", id))?.let {
            !it.has("note_id") || it.lockId("note_id") == id
        } ?: false
    }

    /**
     * Verified mode sends the wanted state and returns it only if the ack confirms is_pinned,
     * user_id, note_id and organization; unverified mode sends just note_id and returns whatever
     * is_pinned Boolean the ack reports.
     */
    suspend fun togglePin(id: String, pinned: Boolean): Boolean? {
        if (session.chatSession != null) {
            val value = callVerified(
                "notes:verified:pin",
                JSONObject().put("note_id", id).put("pinned", pinned),
            ) ?: return null
            return value.takeIf {
                it.matchesNotesOrganization(session.profile.organization) &&
                    it.lockId("user_id") == session.profile.id &&
                    it.lockId("note_id") == id &&
                    it.opt("is_pinned") == pinned
            }?.let { pinned }
        }
        return call("notes:toggle_pin", JSONObject().put("note_id", id))
            ?.takeIf { it.lockId("note_id") == id }
            ?.opt("is_pinned") as? Boolean
    }

    suspend fun comments(id: String): List<NoteComment>? {
        val verified = session.chatSession != null
        val body = JSONObject().put("note_id", id)
        val value = if (verified) {
            callVerified("notes:verified:comments:list", body)
        } else {
            call("notes:comments:list", body)
        } ?: return null
        // Passes when note_id is absent in verified mode or equals id in either mode, so
        // unverified acks must always echo note_id.
        if (!(verified && !value.has("note_id") || value.lockId("note_id") == id)) return null
        val raw = value.optJSONArray("comments") ?: return null
        return raw.objects()
            .mapNotNull { NoteComment.read(it, session.profile.organization, id, verified) }
            .distinctBy { it.id }
            .sortedBy { it.created }
    }

    suspend fun markCommentsRead(id: String, latest: String?): Boolean {
        if (session.chatSession == null) {
            return call("notes:mark_comments_read", JSONObject().put("note_id", id))?.lockId("note_id") == id
        }
        var body = JSONObject().put("note_id", id)
        // In verified mode a null latest returns false without sending anything.
        if (latest == null) return false
        body = body.put("comment_id", latest)
        return callVerified("notes:verified:comments:read", body)?.let {
            (!it.has("note_id") || it.lockId("note_id") == id) &&
                (!it.has("comment_id") || it.lockId("comment_id") == latest)
        } ?: false
    }

    suspend fun createVerifiedTextComment(id: String, text: String): NoteComment? {
        // The limit counts UTF-8 bytes: 30,000 two-byte letters make 60,000 bytes and pass, 40,000
        // make 80,000 and fail.
        if (text.isBlank() || text.encodeToByteArray().size > 65_535) return null
        val value = callVerified(
            "notes:verified:comments:create",
            JSONObject().put("note_id", id).put("text", text),
        ) ?: return null
        val profile = session.profile
        val result = value.optJSONObject("comment")
            ?.let { NoteComment.read(it, profile.organization, id, true) }
            ?: return null
        // The stored comment must carry this author, the exact text and no media, or null is
        // returned.
        return result.takeIf {
            it.author == profile.id && it.text == text &&
                it.media.photos.isEmpty() && it.media.audio == null
        }
    }

    suspend fun changeTask(
        id: String,
        action: NoteTaskAction,
        reason: String?,
    ): NoteTaskUpdate? {
        val body = JSONObject().put("note_id", id)
        // Decline needs a reason that is non-blank after trimming, otherwise null is returned
        // before any request.
        if (action == NoteTaskAction.Decline) body.put("reason", reason?.trim()?.takeIf(String::isNotEmpty) ?: return null)
        val verified = session.chatSession != null
        val result = if (verified) {
            verifiedTask(body.put("action", action.verifiedAction))
        } else {
            call(action.event, body)
        } ?: return null
        if (result.lockId("note_id") != id) return null
        val taskStatus = result.storefrontText("task_status") ?: return null
        val executorStatus = result.storefrontText("executor_status")
        // Approve checks is_completed instead of executor status, and Decline accepts in_progress
        // only in verified mode.
        val valid = when (action) {
            NoteTaskAction.Take -> taskStatus == "in_progress" && executorStatus == action.executorStatus
            NoteTaskAction.Complete -> taskStatus in setOf("sent", "pending", "in_progress", "pending_approval") &&
                executorStatus == action.executorStatus
            NoteTaskAction.Decline -> {
                (taskStatus == "pending" || verified && taskStatus == "in_progress") &&
                    executorStatus == action.executorStatus
            }
            NoteTaskAction.Approve -> taskStatus == "approved" && result.opt("is_completed") == true
        }
        if (!valid) return null
        if (!verified) return NoteTaskUpdate(taskStatus, executorStatus)
        // One row without a recipient_id, without a Boolean is_read, or repeating a recipient
        // rejects the whole result; a missing executor_status becomes "pending".
        val raw = result.optJSONArray("recipients") ?: return null
        val recipients = linkedMapOf<String, NoteTaskRecipientState>()
        for (index in 0 until raw.length()) {
            val row = raw.optJSONObject(index) ?: return null
            val recipient = row.lockId("recipient_id") ?: return null
            val read = row.opt("is_read") as? Boolean ?: return null
            val status = row.storefrontText("executor_status") ?: "pending"
            if (recipients.put(recipient, NoteTaskRecipientState(status, read)) != null) return null
        }
        // The current user's own row must show the action's executor status, and a missing row
        // fails too.
        if (
            action.executorStatus != null &&
            recipients[session.profile.id]?.status != action.executorStatus
        ) {
            return null
        }
        return NoteTaskUpdate(taskStatus, executorStatus, recipients)
    }

    /**
     * Verified mode sends the target state and requires the ack to match it; unverified mode sends
     * only note_id and returns the state reported back.
     */
    suspend fun toggleCompletion(id: String, completed: Boolean): Boolean? {
        val verified = session.chatSession != null
        val result = if (verified) {
            verifiedTask(
                JSONObject()
                    .put("note_id", id)
                    .put("action", "set_completion")
                    .put("completed", completed),
            )
        } else {
            call("notes:toggle_complete", JSONObject().put("note_id", id))
        } ?: return null
        if (result.lockId("note_id") != id) return null
        val isCompleted = result.opt("is_completed") as? Boolean ?: return null
        if (verified && isCompleted != completed) return null
        return isCompleted
    }

    /**
     * On top of the callVerified checks, the ack must name this organization and give the current
     * user as changed_by.
     */
    private suspend fun verifiedTask(payload: JSONObject): JSONObject? {
        val value = callVerified("notes:verified:task", payload) ?: return null
        return value.takeIf {
            it.matchesNotesOrganization(session.profile.organization) &&
                it.lockId("changed_by") == session.profile.id
        }
    }

    suspend fun deleteOwnNote(id: String): Boolean =
        call("notes:delete", JSONObject().put("note_id", id))?.lockId("note_id") == id

    /**
     * Unverified mode returns recipients.size once note_id is echoed. Verified mode allows at most
     * 1,000 recipients and counts the returned ids, each of which must have been requested and
     * appear once: sending {a,b,c} and getting ["a","c"] gives 2, while ["a","a"] or ["d"] gives
     * null.
     */
    suspend fun forwardNote(id: String, recipients: Set<String>): Int? {
        if (recipients.isEmpty()) return null
        val body = JSONObject().put("note_id", id).put("recipient_ids", JSONArray(recipients.toList()))
        if (session.chatSession == null) {
            return call("notes:forward", body.put("user_name", session.profile.fullName))
                ?.takeIf { it.lockId("note_id") == id }
                ?.let { recipients.size }
        }
        if (recipients.size > 1_000) return null
        val result = callVerified("notes:verified:forward", body)?.takeIf {
            it.lockId("note_id") == id &&
                it.lockId("changed_by") == session.profile.id &&
                it.matchesNotesOrganization(session.profile.organization)
        } ?: return null
        val raw = result.optJSONArray("recipient_ids") ?: return null
        val accepted = linkedSetOf<String>()
        for (index in 0 until raw.length()) {
            val recipient = raw.opt(index) as? String ?: return null
            if (recipient !in recipients || !accepted.add(recipient)) return null
        }
        return accepted.size
    }

    /**
     * The 8-second limit covers waiting for a socket and the ack. The payload goes nested under
     * "payload" beside the chat session, and user_id in the ack is optional but must match when
     * present.
     */
    private suspend fun callVerified(
        event: String,
        payload: JSONObject,
        waitForConnection: Boolean = true,
    ): JSONObject? = withTimeoutOrNull(8_000) {
        val chat = session.chatSession ?: return@withTimeoutOrNull null
        val active = (if (waitForConnection) peer.filterNotNull().first() else peer.value)
            ?: return@withTimeoutOrNull null
        if (!active.connected()) return@withTimeoutOrNull null
        val profile = session.profile
        val value = active.awaitAck(event, JSONObject().put("session", chat).put("payload", payload))
            ?: return@withTimeoutOrNull null
        if (peer.value !== active || !active.connected() || value.opt("success") != true ||
            !value.matchesNotesOrganization(profile.organization, required = true) ||
            value.has("user_id") && value.lockId("user_id") != profile.id
        ) {
            return@withTimeoutOrNull null
        }
        value
    }

    /**
     * put changes the caller's JSONObject in place, adding user_id and session to it. The
     * 10-second limit covers both waits, and the ack must carry user_id equal to the profile id.
     */
    private suspend fun call(event: String, payload: JSONObject): JSONObject? = withTimeoutOrNull(10_000) {
        val nativeSession = session.culinarySession ?: return@withTimeoutOrNull null
        val active = peer.filterNotNull().first()
        val profile = session.profile
        val value = active.awaitAck(
            event,
            payload.put("user_id", profile.id).put("session", nativeSession),
        ) ?: return@withTimeoutOrNull null
        if (peer.value !== active || !active.connected() || value.opt("success") != true ||
            !value.matchesNotesOrganization(profile.organization) ||
            value.lockId("user_id") != profile.id
        ) {
            return@withTimeoutOrNull null
        }
        value
    }
}

/**
 * Sent as per_page and compared with the raw row count to flag further pages.
 */
private const val NotesPageSize = 50
/**
 * Pinned true sorts before false, and within each group a larger created comes first.
 */
internal val noteOrder = compareByDescending<AccountNote> { it.pinned }.thenByDescending {
    it.created
}

/**
 * Non-empty strings pass as they are and numbers go through toString, so 42 gives "42"; empty
 * strings and other types give null.
 */
internal fun JSONObject.noteSearchText(key: String): String? = opt(key).let { value ->
    when (value) {
        is String -> value.takeIf { it.isNotEmpty() }
        is Number -> value.toString()
        else -> null
    }
}

/**
 * Never allowed on non-task or approved notes; Approve needs the actor to be the author and some
 * recipient to be "completed", and other actions need the actor among the recipients.
 */
fun AccountNote.allowsTaskAction(actor: String, action: NoteTaskAction): Boolean = task && status != "approved" &&
    when (action) {
        NoteTaskAction.Approve -> author == actor && recipients.any { it.status == "completed" }
        else -> recipients.any { it.id == actor }
    }

fun verifiedNoteMediaUrl(
    origin: String,
    note: String,
    comment: String?,
    reference: String,
    voice: Boolean,
): String? {
    val scope = if (voice) "audio" else "photos"
    // Note and comment ids must be 1 to 10 digits with no leading zero, and the reference must be
    // a scope file of 1 to 128 safe characters with a 2 to 5 character extension.
    if (!"[1-9][0-9]{0,9}".toRegex().matches(note)) return null
    if (comment != null && !"[1-9][0-9]{0,9}".toRegex().matches(comment)) return null
    if (!"/uploads/notes/$scope/[A-Za-z0-9_-]{1,128}\\.[A-Za-z0-9]{2,5}".toRegex().matches(reference)) return null
    // The whole reference is encoded, so its slashes become %2F in the query; origin loses
    // trailing slashes, giving
    // origin/api/notes/verified/media/7?reference=%2Fuploads%2Fnotes%2Fphotos%2Fa.jpg.
    val encodedPath = URLEncoder.encode(reference, "UTF-8")
    val query = comment?.let { "&comment_id=$it" }.orEmpty()
    return "${origin.trimEnd('/')}/api/notes/verified/media/$note?reference=$encodedPath$query"
}

fun noteMediaPath(origin: String, reference: String, voice: Boolean): String? {
    val scope = if (voice) "audio" else "photos"
    // A leading slash is added when missing. The name must then start with a letter, digit,
    // underscore or hyphen and may hold dots after that, up to 160 characters.
    val relative = sameOriginPhotoPath(origin, reference)?.let { candidate ->
        if (candidate.startsWith('/')) candidate else "/$candidate"
    } ?: return null
    return relative.takeIf {
        "/uploads/notes/$scope/[A-Za-z0-9_-][A-Za-z0-9_.-]{0,159}".toRegex().matches(it)
    }
}

/**
 * Forwards to matchesOrganization with required true by default, and the annotation hides that
 * call's deprecation warning.
 */
@Suppress("DEPRECATION")
fun JSONObject.matchesNotesOrganization(organization: String, required: Boolean = true): Boolean =
    matchesOrganization(organization, required)

/**
 * Only Boolean true, Int 1 or Long 1 count as set; "1" or 1.0 do not.
 */
internal fun JSONObject.flag(key: String) = opt(key) in listOf(true, 1, 1L)

/**
 * A null array gives an empty list, and entries that are not objects are skipped.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { index -> optJSONObject(index) }
