package com.bravilia.aa.nativeapp

import androidx.room.withTransaction

class CulinaryDraftRepository internal constructor(
    private val database: SessionDatabase,
    private val dao: CulinaryDraftDao,
    private val api: AuthApi,
    private val photos: CulinaryPhotoFiles,
) {
    // Uploads the draft's local photo and stores the returned server path on the current draft.
    // Returns null when the photo file is gone or the draft changed in the meantime.
    @Throws(AuthException::class)
    private suspend fun attachPhoto(
        draft: CulinaryDraft,
        session: Session,
    ): CulinaryDraft? {
        val localPhoto = draft.localPhoto ?: return draft
        if (draft.photo.isNotEmpty()) return draft
        val file = photos.file(session, localPhoto)
        if (file == null || !file.isFile) {
            changeState(session, draft, CulinaryDraftStatus.PhotoUnavailable)
            return null
        }
        val path = api.uploadCulinaryPhoto(session, draft, file)
        // The returned path must pass trustedCulinaryUpload for the profile's organization, or the
        // call throws InvalidResponse before anything is saved.
        if (!trustedCulinaryUpload(path, session.profile.organization)) {
            throw AuthException(AuthFailure.InvalidResponse)
        }
        return database.withTransaction {
            val posted = posting(draft)
            val current = posted ?: dao.draft(
                draft.scope,
                draft.day,
                draft.store,
                draft.product,
                draft.slot,
            ) ?: return@withTransaction null
            // The upload suspends, so the row is re-read here; a different operation means a newer
            // edit replaced it, and the path is dropped.
            if (current.operation != draft.operation) return@withTransaction null
            val updated = current.copy(photo = path)
            if (posted != null) {
                dao.savePosting(CulinaryPostingCheck(updated))
            } else {
                dao.save(updated)
            }
            updated
        }
    }

    // Moves a local draft to Pending when it still matches the snapshot, otherwise marks it
    // as a conflict. Drafts already awaiting a receipt are returned unchanged.
    private suspend fun claim(
        draft: CulinaryDraft,
        snapshot: CulinarySnapshot,
        organization: String,
    ): CulinaryDraft? = database.withTransaction {
        val posted = posting(draft)
        val current = posted ?: dao.draft(
            draft.scope,
            draft.day,
            draft.store,
            draft.product,
            draft.slot,
        ) ?: return@withTransaction null
        if (current.operation != draft.operation) return@withTransaction null
        if (current.state.awaitingReceipt) return@withTransaction current
        if (current.state != CulinaryDraftStatus.Local) return@withTransaction null
        // If several checks share the product and slot, the last one wins.
        val check = snapshot.checks.lastOrNull {
            it.product == draft.product && it.slot.wire == draft.slot
        }
        // A reset or a stock that parses to zero, such as "0.00", always sends no photo.
        val photo = if (current.reset || current.stock?.toBigDecimalOrNull()?.signum() == 0) {
            ""
        } else {
            // A pending local photo blocks falling back to the snapshot's photo.
            current.photo.ifEmpty { if (current.localPhoto == null) check?.photo.orEmpty() else "" }
        }
        val valid = photo.isEmpty() || trustedCulinaryUpload(photo, organization)
        val serverProduct = snapshot.dishes.any { it.id == draft.product }
        // A mismatch, an untrusted photo or a product missing from the dishes is saved as
        // Conflict.
        if (!current.matches(check) || !valid || !serverProduct) {
            dao.save(current.copy(state = CulinaryDraftStatus.Conflict))
            return@withTransaction null
        }
        current.copy(photo = photo, state = CulinaryDraftStatus.Pending).also { dao.save(it) }
    }
}
