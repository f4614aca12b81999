package com.bravilia.aa.nativeapp

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

private const val NotesPageSize = 50
/**
 * Pinned notes sort first, then newest created within each group.
 */
internal val noteOrder = compareByDescending<AccountNote> { it.pinned }.thenByDescending {
    it.created
}

/**
 * Empty strings and values that are neither string nor number give null.
 */
internal fun JSONObject.noteSearchText(key: String): String? = opt(key).let { value ->
    when (value) {
        is String -> value.takeIf { it.isNotEmpty() }
        is Number -> value.toString()
        else -> null
    }
}

/**
 * Only unapproved tasks allow actions; approving needs the author and a completed recipient.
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
    // Ids must be positive decimals of at most ten digits with no leading zero.
    if (!"[1-9][0-9]{0,9}".toRegex().matches(note)) return null
    if (comment != null && !"[1-9][0-9]{0,9}".toRegex().matches(comment)) return null
    if (!"/uploads/notes/$scope/[A-Za-z0-9_-]{1,128}\\.[A-Za-z0-9]{2,5}".toRegex().matches(reference)) return null
    // The whole path becomes one query value, so its slashes are percent-encoded.
    val encodedPath = URLEncoder.encode(reference, "UTF-8")
    val query = comment?.let { "&comment_id=$it" }.orEmpty()
    return "${origin.trimEnd('/')}/api/notes/verified/media/$note?reference=$encodedPath$query"
}

fun noteMediaPath(origin: String, reference: String, voice: Boolean): String? {
    val scope = if (voice) "audio" else "photos"
    val relative = sameOriginPhotoPath(origin, reference)?.let { candidate ->
        if (candidate.startsWith('/')) candidate else "/$candidate"
    } ?: return null
    // The file name has no slash and cannot start with a dot.
    return relative.takeIf {
        "/uploads/notes/$scope/[A-Za-z0-9_-][A-Za-z0-9_.-]{0,159}".toRegex().matches(it)
    }
}

@Suppress("DEPRECATION")
fun JSONObject.matchesNotesOrganization(organization: String, required: Boolean = true): Boolean =
    matchesOrganization(organization, required)

/**
 * opt returns Int or Long, and 1 never equals 1L, so both are listed.
 */
internal fun JSONObject.flag(key: String) = opt(key) in listOf(true, 1, 1L)

private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { index -> optJSONObject(index) }
