package com.bravilia.aa.nativeapp

class CulinaryDraftRepository(
    private val api: AuthApi,
    private val overview: CulinaryOverviewRepository,
    private val dao: CulinaryDraftDao,
) {
    // Submits a culinary draft: checks whether the draft is already reflected in the snapshot, claims it,
    // attaches its photo, sends it to the API, refreshes the overview and records the resulting state.
    private suspend fun submitDraft(session: Session, snapshot: CulinarySnapshot, draft: CulinaryDraft, onClaimed: (CulinaryDraft) -> Unit) {
        try {
            val current = snapshot.checks.lastOrNull { it.product == draft.product && it.slot.wire == draft.slot }
            // When the latest matching check already holds this operation at the next version and
            // reflects the draft, it is completed without sending it again.
            if (current?.operation == draft.operation && current.version == draft.version + 1 && dao.importedFromFlutter(draft.scope, draft.operation) &&
                CulinarySubmission(draft, draft.photo, draft.confirmedStock).reflectedIn(current)
            ) {
                completeSubmission(session, draft, current)
                return
            }
            val user = session.profile.organization
            // A null claim ends here, so onClaimed is never called.
            val claimed = claim(draft, snapshot, user) ?: return
            onClaimed(claimed)
            val working = attachPhoto(claimed, session) ?: return
            val submission = CulinarySubmission(working, working.photo, working.confirmedStock)
            val authoritative = api.submitCulinary(session, submission)
            // The API's reply must confirm the submission, or the draft is marked for retry.
            if (!submission.confirms(authoritative)) {
                changeState(session, draft, CulinaryDraftStatus.Retry)
                return
            }
            // Only an Updated refresh is trusted to read back; any other result marks the draft
            // for retry.
            if (overview.refresh(session, draft.day, draft.store) != CulinaryReadResult.Updated) {
                changeState(session, draft, CulinaryDraftStatus.Retry)
                return
            }
            val refreshed = overview.read(session, draft.day, draft.store)
            val record = refreshed?.checks?.lastOrNull { it.product == draft.product && it.slot.wire == draft.slot }
            if (!submission.reflectedIn(record)) {
                changeState(session, draft, CulinaryDraftStatus.Retry)
                return
            }
            completeSubmission(session, working, record)
        } catch (e: AuthException) {
            changeState(
                session,
                draft,
                when (e.reason) {
                    // Only AuthException is caught; any other exception propagates.
                    AuthFailure.Conflict, AuthFailure.AccessDenied -> CulinaryDraftStatus.Conflict
                    AuthFailure.ConfirmCulinaryStock -> CulinaryDraftStatus.ConfirmStock
                    else -> CulinaryDraftStatus.Retry
                },
            )
        }
    }

}
