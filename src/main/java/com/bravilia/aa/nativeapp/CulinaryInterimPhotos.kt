/*
 * Replays pending culinary interim drafts that carry a photo. Drafts are grouped by day and store,
 * and each group with an editable, freshly fetched sheet gets its photo uploaded if needed, then
 * submitted and verified, with every outcome saved through the DAO. Returns the groups it
 * attempted, or null when submission isn't allowed or nothing is pending.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import org.json.JSONObject

internal class CulinaryInterimPhotos(
    private val endpoint: String,
    private val dao: CulinaryInterimDao,
    private val overview: CulinaryOverviewRepository,
    private val api: AuthApi,
    private val photos: CulinaryPhotoFiles,
) {
    suspend fun replay(session: Session): Set<Pair<String, String>>? {
        if (!api.canSubmitCulinaryReport(session)) return null
        // Conflict rows are excluded, so they are never resubmitted automatically.
        val pending = dao.pending(culinaryScope(endpoint, session)).filter {
            it.draft.state != CulinaryDraftStatus.Conflict && it.draft.hasPhoto
        }
        if (pending.isEmpty()) return null
        val submitted = mutableSetOf<Pair<String, String>>()
        pending.groupBy { it.draft.day to it.draft.store }.forEach { (key, rows) ->
            val sheet = overview.freshStore(session, key.first, key.second) ?: return@forEach
            if (!sheet.canEdit) return@forEach
            // The key counts as submitted even when none of its rows match a dish on the sheet.
            submitted += key
            rows.forEach { row ->
                if (sheet.dishes.any { it.id == row.draft.product }) submit(session, row)
            }
        }
        return submitted
    }

    private suspend fun submit(session: Session, row: CulinaryInterimPhoto) {
        var draft = row.draft
        try {
            // An empty photo means nothing has been uploaded yet. The token is saved right away,
            // so a later failure retries only the submission.
            if (draft.photo.isEmpty()) {
                val file = draft.localPhoto?.let { photos.file(session, it) }?.takeIf(File::isFile)
                if (file == null) {
                    // A missing local file is recorded as PhotoUnavailable instead of raising an
                    // error.
                    dao.save(row.copy(draft = draft.copy(state = CulinaryDraftStatus.PhotoUnavailable)))
                    return
                }
                val token = api.uploadCulinaryPhoto(session, draft, file)
                if (!trustedCulinaryUpload(token, session.profile.organization)) throw AuthException(AuthFailure.InvalidResponse)
                draft = draft.copy(photo = token)
                dao.save(row.copy(draft = draft))
            }
            val submission = CulinarySubmission(draft, draft.photo, false, row.entry)
            val response: JSONObject = api.submitCulinary(session, submission)
            if (!submission.confirms(response)) throw AuthException(AuthFailure.InvalidResponse)
            // The store is re-fetched to confirm the server now shows this entry.
            val current = overview.freshStore(session, draft.day, draft.store)
                ?.interimFor(draft.product)?.firstOrNull { it.entry == row.entry }
            if (!submission.reflectedIn(current)) throw AuthException(AuthFailure.InvalidResponse)
            dao.save(row.copy(draft = draft.copy(photo = "", localPhoto = null), settled = true))
            // Uses the draft from before clearing, so the local file is deleted only after
            // settling.
            draft.localPhoto?.let { photos.file(session, it) }?.delete()
        } catch (error: AuthException) {
            // The draft may already hold the uploaded token, so a retry skips re-uploading.
            dao.save(
                row.copy(
                    draft = draft.copy(
                        state = if (error.reason == AuthFailure.Conflict) CulinaryDraftStatus.Conflict
                        else CulinaryDraftStatus.Retry,
                    ),
                ),
            )
        }
    }
}
