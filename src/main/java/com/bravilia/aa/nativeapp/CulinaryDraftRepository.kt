/*
 * Stores culinary check drafts per session in a Room database and moves them through local
 * editing, conflict handling and submission to the API. save checks an edit against the caller's
 * snapshot and the stored overview, then writes a draft with a fresh operation id in state
 * Revising, Conflict or Local. retryQueue and resolveConflict hold syncLock while they send drafts
 * through submitDraft, which claims a draft, uploads its photo, submits it, refreshes the overview
 * and then completes it or changes its state. A separate posting copy of an item can hold an
 * operation already in flight; save, discard, completeSubmission and changeState keep it and the
 * draft row consistent. Local photo files are removed through deleteUnusedPhoto after the
 * transaction that drops a reference, and only when dao.usesPhoto reports no remaining use.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.math.BigDecimal
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CulinaryDraftRepository(
    private val database: SessionDatabase,
    private val endpoint: String,
    private val api: AuthApi,
    private val overview: CulinaryOverviewRepository,
    private val photos: CulinaryPhotoFiles
) {
    private val dao = database.culinaryDrafts()
    /**
     * Held by retryQueue and resolveConflict so that they never run at the same time; save,
     * discard and the other writers do not take it.
     */
    private val syncLock = Mutex()

    /**
     * Drafts are filtered by culinaryScope(endpoint, session), so drafts stored under another
     * endpoint or session are not returned.
     */
    suspend fun list(session: Session, day: String, store: String) = dao.list(
        scope = culinaryScope(endpoint, session),
        day = day,
        store = store
    )

    // The badge and user message describe every local miss, including interim misses from other days or stores.
    suspend fun queue(session: Session): CulinaryQueue = database.withTransaction {
        val scope = culinaryScope(endpoint, session)
        // The count includes stored drafts and pending interim photos, but not posting copies;
        // those are only searched for a message below.
        val drafts = dao.accountDrafts(scope) + database.culinaryInterims().pending(scope)
            .map(CulinaryInterimPhoto::draft)
        // firstNotNullOfOrNull returns the message of the first draft with any issue, searching
        // drafts, then interims, then postings. It does not pick the most severe issue overall: if
        // the first draft is Retry and a later one is Conflict, the retry message wins. Within one
        // draft, Conflict outranks Retry, which outranks PhotoUnavailable and then a pending stock
        // entry.
        val messageRes = (drafts + dao.accountPosts(scope).map(CulinaryPostingCheck::draft)).firstNotNullOfOrNull { draft ->
            when {
                draft.state == CulinaryDraftStatus.Conflict -> R.string.culinary_draft_conflict
                draft.state == CulinaryDraftStatus.Retry -> R.string.culinary_queue_retry
                draft.state == CulinaryDraftStatus.PhotoUnavailable -> R.string.culinary_photo_error
                draft.needsStock && draft.localPhoto != null -> R.string.culinary_pending_stock
                else -> null
            }
        }
        CulinaryQueue(count = drafts.size, error = messageRes)
    }

    suspend fun save(
        session: Session,
        snapshot: CulinarySnapshot,
        store: String,
        product: String,
        slot: CulinarySlot,
        stock: BigDecimal?,
        reset: Boolean,
        localPhoto: String?,
        captureAt: Long?,
        record: CulinaryCheck?,
        editing: CulinaryDraft?,
        confirmedStock: Boolean,
        now: Date,
    ): Boolean {
        // Cheap checks against the caller's snapshot run before any database work: the store must
        // be editable and match, Interim slots are refused, and the snapshot day must equal
        // culinaryDay(now).
        if (!snapshot.canEdit || store.isBlank() || snapshot.store != store || slot == CulinarySlot.Interim || snapshot.day != culinaryDay(now)) return false
        if (snapshot.dishes.none { it.id == product } || snapshot.stores.none { it.code == store }) return false
        // The slot needs a control that allows capture at this moment.
        if (snapshot.controls(now).none { it.slot == slot && it.canCapture }) return false
        // A zero stock behaves like a reset for photos: no local or server photo is kept for it.
        val zero = stock?.signum() == 0
        // Bounds hold only for non-reset values: no negatives, at most 999999999999, and at most
        // six decimals after trailing zeros are stripped. For example, 1.2500000 becomes scale 2
        // and passes, while 0.0000001 has scale 7 and fails.
        if (!reset && stock != null && (stock.signum() < 0 || stock > BigDecimal("999999999999") || stock.stripTrailingZeros().scale() > 6)) return false
        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            // The stored overview may be newer than the caller's snapshot, so edit rights and the
            // dish list are checked again against it. The caller's snapshot is used only when no
            // overview is stored.
            val current = overview.read(session, snapshot.day, store) ?: snapshot
            if (!current.canEdit) return@withTransaction false
            if (current.dishes.none { it.id == product }) return@withTransaction false
            val accepted = current.checks.lastOrNull { it.product == product && it.slot == slot }
            val existing = dao.draft(scope, snapshot.day, store, product, slot.wire)
            // Without a stored draft, the edited draft counts when the server already accepted its operation.
            val editingAccepted = existing == null && editing != null && accepted?.operation == editing.operation
            // The caller must be editing the stored draft's operation. Two nulls mean a fresh edit
            // with no stored draft. A stored draft combined with a null editing value is refused.
            if (existing?.operation != editing?.operation && !editingAccepted) return@withTransaction false
            // A conflicting draft can only be changed through resolveConflict.
            if (existing?.state == CulinaryDraftStatus.Conflict) return@withTransaction false
            // Holds the in-flight copy: the posting if one exists, otherwise the stored draft
            // itself when it is still awaiting a receipt.
            val refreshed = existing?.let { posting(it) ?: it.takeIf { prior -> prior.state.awaitingReceipt } }
            val baseCheck = if (editingAccepted) accepted else record
            // The base version comes from the stored draft, else 0 when there is no server check.
            // A server check without a version refuses the save.
            val base = when {
                existing != null -> existing.version
                baseCheck == null -> 0
                else -> baseCheck.version ?: return@withTransaction false
            }
            // This keeps draft.version + 1 in submitDraft from overflowing.
            if (base == Int.MAX_VALUE) return@withTransaction false
            // A reset is refused when the stored draft is already a reset. Without a stored draft,
            // it is also refused when there is nothing to reset: no server record (base 0), or a
            // record with neither stock nor photo.
            if (reset && (existing?.reset == true || existing == null && (base == 0 || baseCheck?.stock == null && baseCheck?.hasPhoto != true))) return@withTransaction false
            // True only when a local photo is passed and it is the same id the edited draft
            // already held.
            val localPhotoChanged = localPhoto != null && localPhoto == editing?.localPhoto
            // The local photo is kept only when the value is neither a reset nor zero and its file
            // exists as a regular file.
            val photo = localPhoto?.takeIf { !reset && !zero }?.takeIf { photos.file(session, it)?.isFile == true }
            val server = if (existing != null && existing.matches(accepted)) accepted else baseCheck
            // Capture times are compared at whole-second precision.
            val photoTime = captureAt?.let { it / 1000 * 1000 }
            val sameCapture = localPhotoChanged &&
                photoTime == server?.capturedAt &&
                (editingAccepted || server?.photo == existing?.photo)
            // Despite the name, this holds the server photo path to reuse. It is empty for resets
            // and zero stock, and when a local photo is not the same capture the server already
            // holds.
            val reusablePhotoTime = if (reset || zero || (localPhoto != null && !sameCapture)) "" else server?.photo.orEmpty()
            // A local photo whose file is gone is accepted only if a server photo can be reused.
            if (localPhoto != null && !reset && !zero && photo == null && reusablePhotoTime.isEmpty()) return@withTransaction false
            // With no photo at all, only a reset, a zero, or a stock value on a stock-required
            // slot can be saved.
            if (!reset && !zero && photo == null && reusablePhotoTime.isEmpty() && (!slot.stockRequired || stock == null)) return@withTransaction false
            // An explicit capture time wins. Otherwise the server's capture time is reused with
            // its photo if it is not in the future and falls on the same day. Otherwise now is
            // used.
            val recordedTime = captureAt ?: server?.capturedAt
                ?.takeIf { reusablePhotoTime.isNotEmpty() && it <= now.time && culinaryDay(Date(it)) == snapshot.day }
            ?: now.time
            // This only rejects a caller-supplied captureAt from the future or from another day.
            if (recordedTime > now.time || culinaryDay(Date(recordedTime)) != snapshot.day) return@withTransaction false
            // A stored draft keeps its baseOperation, so repeated edits stay based on the same
            // server operation.
            val baseOperation = if (existing != null) existing.baseOperation else baseCheck?.operation
            // Every save gets a new operation id. Stock is stored as a plain string without
            // trailing zeros: 2.500 becomes "2.5", and 1E+3 becomes "1000".
            val draft = CulinaryDraft(
                scope, snapshot.day, store, product, slot.wire, base, baseOperation, UUID.randomUUID().toString(), recordedTime,
                stock?.stripTrailingZeros()?.toPlainString(), reset,
                photo = reusablePhotoTime, confirmedStock = confirmedStock, localPhoto = photo,
            )
            // When the in-flight copy is the operation being replaced, it is moved into the
            // posting table, so its receipt can still be matched while the draft row takes the new
            // operation.
            if (refreshed != null && refreshed.operation == existing?.operation) dao.savePosting(CulinaryPostingCheck(refreshed))
            // Revising marks a new edit made while an older operation is in flight. Conflict is
            // set when the new draft does not match the server's latest check.
            val state = when {
                refreshed != null -> CulinaryDraftStatus.Revising
                !draft.matches(accepted) -> CulinaryDraftStatus.Conflict
                else -> CulinaryDraftStatus.Local
            }
            val summaryFloor = overview.newSummaryFloor(session, snapshot, draft)
            dao.save(draft.copy(state = state, summaryFloor = summaryFloor))
            true
        }
    }

    /**
     * The usage check and the delete happen in one transaction call. A missing file and the delete
     * result are both ignored.
     */
    suspend fun deleteUnusedPhoto(session: Session, id: String) {
        database.withTransaction {
            if (!dao.usesPhoto(culinaryScope(endpoint, session), id)) photos.file(session, id)?.delete()
        }
    }

    // Locks the repository, checks a local draft against the server copy, and applies the
    // chosen resolution inside a database transaction.
    suspend fun resolveConflict(
        session: Session,
        selected: CulinaryDraft,
        choice: CulinaryConflictChoice,
    ): Boolean {
        syncLock.withLock {
            val scope = culinaryScope(endpoint, session)
            // A draft from another scope is refused.
            if (selected.scope != scope) return false
            // The stored draft must still be a Conflict with the same operation before the server
            // is contacted.
            conflictingDraft(selected) ?: return false
            val snapshot = overview.freshStore(session, selected.day, selected.store) ?: return false
            if (!snapshot.canEdit) return false
            if (snapshot.dishes.none { it.id == selected.product }) return false
            val checks = snapshot.checks.filter {
                it.product == selected.product && it.slot.wire == selected.slot
            }
            // More than one server check for the item leaves no single copy to resolve against.
            if (checks.size > 1) return false
            val check = checks.singleOrNull()
            // An absent check counts as version 0. A check without a version refuses the
            // resolution.
            val remoteVersion = check?.version ?: if (check == null) 0 else return false
            // A server copy older than the draft's base is refused. For example, draft version 5
            // against server version 4 returns false.
            if (check != null && remoteVersion < selected.version) return false
            val cleanupPhoto = database.withTransaction {
                // This is checked again inside the transaction, because save and other writers do
                // not take syncLock and may have changed the draft since the first check.
                val current = conflictingDraft(selected) ?: return@withTransaction null
                when (choice) {
                    CulinaryConflictChoice.AcceptServer -> {
                        dao.discard(scope, current.day, current.store, current.operation)
                        current
                    }
                    CulinaryConflictChoice.KeepLocal -> {
                        // Rebases onto the server copy with a new operation. A server photo path
                        // is dropped when a local photo exists, so attachPhoto uploads it again.
                        val rebased = current.copy(
                            version = remoteVersion,
                            baseOperation = check?.operation,
                            operation = UUID.randomUUID().toString(),
                            state = CulinaryDraftStatus.Local,
                            photo = if (current.localPhoto == null) current.photo else "",
                        )
                        val summaryFloor = overview.newSummaryFloor(session, snapshot, rebased)
                        rebased.copy(summaryFloor = summaryFloor).also { dao.save(it) }
                    }
                }
            } ?: return false
            // After accepting the server copy, the discarded draft's local photo is removed if
            // unused; with no local photo, the result is true. A kept draft is sent at once only
            // when submission is allowed and no stock entry is needed.
            if (choice == CulinaryConflictChoice.AcceptServer) {
                deleteUnusedPhoto(session, cleanupPhoto.localPhoto ?: return true)
            } else if (api.canSubmitCulinaryReport(session) && !cleanupPhoto.needsStock) {
                submitDraft(session, snapshot, cleanupPhoto) {}
            }
            return true
        }
    }

    /**
     * Returns the stored draft only while it still has the selected operation and is in state
     * Conflict.
     */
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

    /**
     * Marking is idempotent: an existing Conflict returns true. Only a Local draft that does not
     * match the record becomes Conflict; every other case returns false.
     */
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
        if (draft.state == CulinaryDraftStatus.Conflict) return@withTransaction true
        if (draft.state != CulinaryDraftStatus.Local || draft.matches(record)) return@withTransaction false
        dao.save(draft.copy(state = CulinaryDraftStatus.Conflict))
        true
    }

    /**
     * Refused when the operation changed or a receipt is still awaited.
     */
    suspend fun discard(session: Session, draft: CulinaryDraft) = database.withTransaction {
        val scope = culinaryScope(endpoint, session)
        val current = dao.draft(scope, draft.day, draft.store, draft.product, draft.slot)
        if (current?.operation != draft.operation || current.state.awaitingReceipt) {
            return@withTransaction false
        }
        // When a posting copy exists, it replaces the draft row and its posting entry is removed.
        // The in-flight operation then stays as the draft, and only the newer edit is dropped.
        val posted = posting(current)
        if (posted == null) dao.discard(scope, draft.day, draft.store, draft.operation)
        else {
            dao.save(posted)
            dao.discardPosting(scope, posted.day, posted.store, posted.operation)
        }
        true
    }

    /**
     * Only a draft in ConfirmStock with the same operation can move to Pending, with
     * confirmedStock recorded.
     */
    suspend fun confirmStock(session: Session, draft: CulinaryDraft) = database.withTransaction {
        val scope = culinaryScope(endpoint, session)
        val current = dao.draft(scope, draft.day, draft.store, draft.product, draft.slot)
        if (current?.operation != draft.operation ||
            current.state != CulinaryDraftStatus.ConfirmStock
        ) return@withTransaction false
        dao.save(
            current.copy(
                state = CulinaryDraftStatus.Pending,
                confirmedStock = true,
            )
        )
        true
    }

    // Serializes queue replays.

    /** Serially reconciles pending drafts one exact group at a time, replaying as each group refreshes. */
    suspend fun retryQueue(
        session: Session,
        onClaimed: (CulinaryDraft) -> Unit,
    ): CulinaryReplayResult? = syncLock.withLock {
        // Returns null without touching the queue when the session cannot submit reports.
        if (!api.canSubmitCulinaryReport(session)) return@withLock null
        val scope = culinaryScope(endpoint, session)
        // Ready drafts and posting copies are read in one transaction and grouped by day and
        // store. A group can hold both a draft and the posting copy of the same item.
        val groups = database.withTransaction {
            (dao.accountDrafts(scope) + dao.accountPosts(scope).map { it.draft })
                .filter { it.readyToSend }
                .groupBy { it.day to it.store }
        }
        if (groups.isEmpty()) return@withLock null
        // Collects every key whose refresh returned Updated, including groups skipped afterwards
        // because no snapshot is stored or it is not editable.
        val updated = linkedSetOf<Pair<String, String>>()
        for ((key, pending) in groups) {
            val (day, store) = key
            // Only groups whose overview refreshed to a new state are replayed.
            if (overview.refresh(session, day, store) != CulinaryReadResult.Updated) continue
            updated += key
            val snapshot = overview.read(session, day, store) ?: continue
            if (!snapshot.canEdit) continue
            // Each element of pending is a single draft, not a group.
            for (group in pending) {
                submitDraft(session, snapshot, group, onClaimed)
                var lastSubmitted = group
                while (true) {
                    // A draft still posting ends the chain; otherwise a newer ready operation on the same item follows.
                    val next = database.withTransaction {
                        // The lookup is by product and slot, not by operation, so any remaining
                        // posting for the item stops the chain.
                        if (posting(lastSubmitted) != null) return@withTransaction null
                        dao.draft(scope, day, store, lastSubmitted.product, lastSubmitted.slot)?.takeIf {
                            it.operation != lastSubmitted.operation && it.readyToSend
                        }
                    } ?: break
                    // The overview is read again on each pass, because submitDraft refreshes it.
                    val current = overview.read(session, day, store)?.takeIf { it.canEdit } ?: break
                    submitDraft(session, current, next, onClaimed)
                    lastSubmitted = next
                }
            }
        }
        CulinaryReplayResult(updated)
    }

    // Submits a culinary draft: checks whether the draft is already reflected in the snapshot, claims it,
    // attaches its photo, sends it to the API, refreshes the overview and records the resulting state.
    private suspend fun submitDraft(session: Session, snapshot: CulinarySnapshot, draft: CulinaryDraft, onClaimed: (CulinaryDraft) -> Unit) {
        try {
            // Takes the latest server check for the same product and slot.
            val current = snapshot.checks.lastOrNull { it.product == draft.product && it.slot.wire == draft.slot }
            // If the server already holds this operation at version + 1, the draft came from the
            // import, and the submission is reflected, the draft is completed without sending it
            // again. For example, draft version 3 with server version 4 and the same operation
            // completes.
            if (current?.operation == draft.operation && current.version == draft.version + 1 && dao.importedFromFlutter(draft.scope, draft.operation) &&
                CulinarySubmission(draft, draft.photo, draft.confirmedStock).reflectedIn(current)
            ) {
                completeSubmission(session, draft, current)
                return
            }
            val user = session.profile.organization
            // Returns early when claim finds the draft changed or in conflict.
            val claimed = claim(draft, snapshot, user) ?: return
            onClaimed(claimed)
            // Returns null when the photo is missing (state already PhotoUnavailable) or the draft
            // changed during upload.
            val working = attachPhoto(claimed, session) ?: return
            val submission = CulinarySubmission(working, working.photo, working.confirmedStock)
            val authoritative = api.submitCulinary(session, submission)
            // Each check after the API call that fails only sets Retry; the draft stays queued for
            // a later retryQueue.
            if (!submission.confirms(authoritative)) {
                changeState(session, draft, CulinaryDraftStatus.Retry)
                return
            }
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
            // Completion receives the working copy, so it carries the uploaded photo path.
            completeSubmission(session, working, record)
        } catch (e: AuthException) {
            changeState(
                session,
                draft,
                when (e.reason) {
                    AuthFailure.Conflict, AuthFailure.AccessDenied -> CulinaryDraftStatus.Conflict
                    AuthFailure.ConfirmCulinaryStock -> CulinaryDraftStatus.ConfirmStock
                    else -> CulinaryDraftStatus.Retry
                },
            )
        }
    }

    // Completes a draft submission inside a database transaction and then removes any photo the draft no longer uses.
    private suspend fun completeSubmission(
        session: Session,
        ready: CulinaryDraft,
        record: CulinaryCheck?
    ) {
        val removable = database.withTransaction {
            val current = dao.draft(ready.scope, ready.day, ready.store, ready.product, ready.slot)
            val retrying = posting(ready)
            // The posting copy is preferred, because it is the row that was actually sent. Without
            // a matching operation nothing changes and no photo is deleted.
            val submitted = retrying ?: current
            if (current == null || submitted?.operation != ready.operation) return@withTransaction false
            val receiptScope = culinaryScope(endpoint, session, true)
            val inventoryFloor = ready.summaryFloor
            val stock = record?.stock
            val stockSlot = record?.slot
            // Whether the check's stock and photo allow keeping the summary receipt.
            val statusDraft = if (stockSlot?.stockRequired == true) {
                // On a stock-required slot, the stock must be present and non-negative, and either
                // zero or backed by a photo. For example, stock 0 without a photo passes, while
                // stock 5 without a photo fails.
                stock != null && stock.signum() >= 0 && (stock.signum() == 0 || record?.hasPhoto == true)
            } else {
                record?.hasPhoto == true || stock?.signum() == 0
            }
            // The summary receipt is removed for resets, drafts without a floor, checks failing
            // the rule above, or a record from another operation.
            if (ready.reset || inventoryFloor == null || !statusDraft || record?.operation != ready.operation) {
                dao.deleteSummaryReceipt(
                    receiptScope,
                    ready.day,
                    ready.store,
                    ready.product,
                    ready.slot
                )
            } else {
                dao.saveSummaryReceipt(
                    CulinarySummaryReceipt(
                        scope = receiptScope,
                        day = ready.day,
                        store = ready.store,
                        product = ready.product,
                        slot = ready.slot,
                        floor = inventoryFloor
                    )
                )
            }
            // Without a posting copy, the draft row itself was sent and is simply removed.
            if (retrying == null) {
                dao.discard(ready.scope, ready.day, ready.store, ready.operation)
                return@withTransaction true
            }
            // With a posting copy, the draft row holds a newer edit. It is rebased onto the
            // record, or marked Conflict when the record cannot serve as a base.
            dao.discardPosting(ready.scope, ready.day, ready.store, ready.operation)
            val version = record?.version
            val completed = if (
                version == null ||
                record?.operation != ready.operation ||
                version == Int.MAX_VALUE
            ) {
                current.copy(state = CulinaryDraftStatus.Conflict)
            } else {
                // When the newer edit still has the same local photo and capture time, the
                // server's photo path is reused, so attachPhoto does not upload it again.
                val sameLocalPhoto = current.localPhoto != null &&
                    current.localPhoto == ready.localPhoto &&
                    current.capturedAt == ready.capturedAt
                current.copy(
                    version = version,
                    state = CulinaryDraftStatus.Local,
                    baseOperation = ready.operation,
                    photo = if (sameLocalPhoto) {
                        record?.photo ?: ""
                    } else {
                        current.photo
                    }
                )
            }
            dao.save(completed)
            true
        }
        // The sent local photo is deleted only after a successful completion and only if no draft
        // still uses it.
        if (removable) ready.localPhoto?.let { deleteUnusedPhoto(session, it) }
    }

    // Uploads the draft's local photo and stores the returned server path on the current draft.
    // Returns null when the photo file is gone or the draft changed in the meantime.
    @Throws(AuthException::class)
    private suspend fun attachPhoto(
        draft: CulinaryDraft,
        session: Session,
    ): CulinaryDraft? {
        // Drafts without a local photo, or with an uploaded path already, are returned unchanged.
        val localPhoto = draft.localPhoto ?: return draft
        if (draft.photo.isNotEmpty()) return draft
        val file = photos.file(session, localPhoto)
        if (file == null || !file.isFile) {
            changeState(session, draft, CulinaryDraftStatus.PhotoUnavailable)
            return null
        }
        // The upload runs outside any transaction. The draft is looked up again afterwards.
        val path = api.uploadCulinaryPhoto(session, draft, file)
        // An upload path that does not pass the organization check throws InvalidResponse, which
        // submitDraft turns into Retry.
        if (!trustedCulinaryUpload(path, session.profile.organization)) {
            throw AuthException(AuthFailure.InvalidResponse)
        }
        return database.withTransaction {
            // The path is written to the posting copy when one exists, otherwise to the draft row.
            val posted = posting(draft)
            val current = posted ?: dao.draft(
                draft.scope,
                draft.day,
                draft.store,
                draft.product,
                draft.slot,
            ) ?: return@withTransaction null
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
        // A draft already awaiting a receipt is returned as is, so a retry can resume it. Apart
        // from that, only Local drafts are claimed.
        if (current.state.awaitingReceipt) return@withTransaction current
        if (current.state != CulinaryDraftStatus.Local) return@withTransaction null
        val check = snapshot.checks.lastOrNull {
            it.product == draft.product && it.slot.wire == draft.slot
        }
        // Resets and zero stock send no photo. Otherwise the draft's own path is used, or the
        // server's path when there is no local photo.
        val photo = if (current.reset || current.stock?.toBigDecimalOrNull()?.signum() == 0) {
            ""
        } else {
            current.photo.ifEmpty { if (current.localPhoto == null) check?.photo.orEmpty() else "" }
        }
        val valid = photo.isEmpty() || trustedCulinaryUpload(photo, organization)
        val serverProduct = snapshot.dishes.any { it.id == draft.product }
        // A draft that no longer matches the server check, carries a photo path failing the
        // organization check, or names a missing dish becomes Conflict.
        if (!current.matches(check) || !valid || !serverProduct) {
            dao.save(current.copy(state = CulinaryDraftStatus.Conflict))
            return@withTransaction null
        }
        current.copy(photo = photo, state = CulinaryDraftStatus.Pending).also { dao.save(it) }
    }

    /**
     * Returns the posting copy for the same product and slot, whatever its operation.
     */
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
            // When the posting copy carries this operation, an awaiting-receipt state is stored on
            // it. Any other state drops the posting, sets the draft row to Local instead of the
            // requested state, and returns the posting's photo for cleanup.
            if (posted?.operation == draft.operation) {
                if (state.awaitingReceipt) {
                    dao.savePosting(CulinaryPostingCheck(posted.copy(state = state)))
                    null
                } else {
                    dao.discardPosting(posted.scope, posted.day, posted.store, posted.operation)
                    if (current != null) {
                        dao.save(current.copy(state = CulinaryDraftStatus.Local))
                    }
                    posted.localPhoto
                }
            } else {
                // Otherwise the state is applied to the draft row only if it still has this
                // operation.
                if (current?.operation == draft.operation) {
                    dao.save(current.copy(state = state))
                }
                null
            }
        }
        obsolete?.let { deleteUnusedPhoto(session, it) }
    }
}
