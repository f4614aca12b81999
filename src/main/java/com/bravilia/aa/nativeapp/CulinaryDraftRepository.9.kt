package com.bravilia.aa.nativeapp

import androidx.room.withTransaction

internal class CulinaryDraftRepository(
    private val database: SessionDatabase,
    private val dao: CulinaryDraftDao,
) {
    private suspend fun posting(draft: CulinaryDraft): CulinaryDraft? =
        dao.posting(draft.scope, draft.day, draft.store, draft.product, draft.slot)?.draft

    // Updates the draft and its posting in one transaction; the local photo of a discarded
    // posting is deleted afterwards.
    private suspend fun changeState(
        session: Session,
        draft: CulinaryDraft,
        state: CulinaryDraftStatus,
    ) {
        val obsolete = database.withTransaction {
            val current = dao.draft(draft.scope, draft.day, draft.store, draft.product, draft.slot)
            val posted = posting(draft)
            // Only a posting from the same operation is updated or discarded; any other is left
            // alone.
            if (posted?.operation == draft.operation) {
                if (state.awaitingReceipt) {
                    dao.savePosting(CulinaryPostingCheck(posted.copy(state = state)))
                    null
                } else {
                    dao.discardPosting(posted.scope, posted.day, posted.store, posted.operation)
                    if (current != null) {
                        // The draft returns to Local, not to the requested state.
                        dao.save(current.copy(state = CulinaryDraftStatus.Local))
                    }
                    posted.localPhoto
                }
            } else {
                // Without a matching posting, a draft from another operation stays untouched.
                if (current?.operation == draft.operation) {
                    dao.save(current.copy(state = state))
                }
                null
            }
        }
        // Runs only after the transaction commits, so a rolled-back change never deletes the
        // photo.
        obsolete?.let { deleteUnusedPhoto(session, it) }
    }

}
