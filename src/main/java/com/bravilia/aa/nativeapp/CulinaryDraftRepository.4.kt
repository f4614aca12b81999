package com.bravilia.aa.nativeapp

import androidx.room.withTransaction

class CulinaryDraftRepository(
    private val database: SessionDatabase,
    private val endpoint: String,
    private val dao: CulinaryDraftDao,
) {
    private suspend fun conflictingDraft(selected: CulinaryDraft): CulinaryDraft? =
        dao.draft(
            selected.scope,
            selected.day,
            selected.store,
            selected.product,
            selected.slot,
        ).takeIf { draft ->
            draft?.operation == selected.operation &&
                draft.state == CulinaryDraftStatus.Conflict
        }

    suspend fun markConflict(
        session: Session,
        selected: CulinaryDraft,
        record: CulinaryCheck,
    ) = database.withTransaction {
        val scope = culinaryScope(endpoint, session)
        if (selected.scope != scope) return@withTransaction false
        val draft = dao.draft(
            scope,
            selected.day,
            selected.store,
            selected.product,
            selected.slot,
        ) ?: return@withTransaction false
        if (draft.operation != selected.operation) return@withTransaction false
        // A draft already in conflict counts as success, so repeating the call changes nothing.
        if (draft.state == CulinaryDraftStatus.Conflict) return@withTransaction true
        // Only a Local draft that disagrees with the checked record becomes a conflict; other
        // states, or a match, are left alone.
        if (draft.state != CulinaryDraftStatus.Local || draft.matches(record)) return@withTransaction false
        dao.save(draft.copy(state = CulinaryDraftStatus.Conflict))
        true
    }

    suspend fun discard(session: Session, draft: CulinaryDraft) = database.withTransaction {
        val scope = culinaryScope(endpoint, session)
        val current = dao.draft(scope, draft.day, draft.store, draft.product, draft.slot)
        // A different operation means the stored draft was replaced; drafts awaiting a receipt are
        // never discarded.
        if (current?.operation != draft.operation || current.state.awaitingReceipt) {
            return@withTransaction false
        }
        // When posting returns a version, it is saved and discardPosting runs instead of
        // discarding the operation.
        val posted = posting(current)
        if (posted == null) dao.discard(scope, draft.day, draft.store, draft.operation)
        else {
            dao.save(posted)
            dao.discardPosting(scope, posted.day, posted.store, posted.operation)
        }
        true
    }

    suspend fun confirmStock(session: Session, draft: CulinaryDraft) = database.withTransaction {
        val scope = culinaryScope(endpoint, session)
        val current = dao.draft(scope, draft.day, draft.store, draft.product, draft.slot)
        // Only drafts waiting for stock confirmation move on to Pending.
        if (current?.operation != draft.operation ||
            current.state != CulinaryDraftStatus.ConfirmStock
        ) return@withTransaction false
        dao.save(
            current.copy(
                state = CulinaryDraftStatus.Pending,
                stockConfirmed = true,
            )
        )
        true
    }

}
