/*
 * Keeps an offline queue of culinary preorder edits and cancellations in Room, keyed by a scope
 * built from the endpoint and session, and later replays them to the server. save and cancel check
 * the request and pass a draft to write, which queues it only if no draft exists yet for that
 * preorder. retryQueue runs under a mutex and works through the drafts the dao returns. For each,
 * claim checks the server board and moves a Local draft to Pending, then the draft is submitted.
 * The draft is discarded only once reread boards show the change. Rejections mark the draft
 * Conflict, and discardConflict can then drop it.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.math.BigDecimal
import java.util.Date
import java.util.UUID

internal class CulinaryPreorderDraftRepository(
    private val database: SessionDatabase,
    private val endpoint: String,
    private val api: AuthApi,
    private val preorders: CulinaryPreorderRepository,
) {
    private val dao = database.culinaryPreorderDrafts()
    /**
     * Serializes retryQueue runs so two replays cannot claim or submit the same drafts at once.
     */
    private val lock = Mutex()

    suspend fun drafts(
        session: Session,
        day: String,
    ): List<CulinaryPreorderDraft> = dao.drafts(
        culinaryScope(endpoint, session),
        day,
    )

    suspend fun save(
        session: Session,
        sourceDay: String,
        board: CulinaryPreorderBoard,
        base: CulinaryPreorder?,
        input: CulinaryPreorderInput,
        now: Date = Date(),
    ): Boolean {
        // A null base means a new preorder; an existing one the session can no longer edit at now
        // is refused.
        base?.takeIf { !it.canEdit(session, now) }?.let { return false }
        if (input.time !in allowedCulinaryDeliveryTimes(input.day, now)) return false
        val store = board.stores[input.store] ?: return false
        val dish = board.catalog.firstOrNull { it.id == input.dish } ?: return false
        val weight: BigDecimal = culinaryPreorderWeight(input.weight) ?: return false
        // The limit counts code points rather than UTF-16 chars, so a surrogate-pair emoji counts
        // as one.
        val note = input.note.trim().takeIf { it.codePointCount(0, it.length) <= 500 }
            ?: return false
        // The id is reused from base so the edit targets the same preorder, while the new
        // operation UUID identifies this attempt. Version 0 marks a new preorder, which claim
        // relies on when the server has no row. Weight 1.500 is stored as "1.5", and 10.0 as "10".
        return write(
            CulinaryPreorderDraft(
                scope = culinaryScope(endpoint, session),
                id = base?.id ?: UUID.randomUUID().toString(),
                operation = UUID.randomUUID().toString(),
                version = base?.version ?: 0,
                sourceDay = sourceDay,
                day = input.day,
                storeCode = input.store,
                store = store,
                productId = dish.id,
                product = dish.name,
                due = "${input.day} ${input.time}",
                weight = weight.stripTrailingZeros().toPlainString(),
                note = note,
                creator = base?.creator ?: session.profile.fullName,
                cancelled = false,
            ),
        )
    }

    suspend fun cancel(
        session: Session,
        sourceDay: String,
        base: CulinaryPreorder,
        now: Date = Date(),
    ): Boolean {
        val scope = culinaryScope(endpoint, session)
        if (!base.canEdit(session, now)) return false
        // The full draft is rebuilt from the server preorder with cancelled set. A null version
        // throws IllegalStateException, and day and due both come from dueMillis.
        return write(
            CulinaryPreorderDraft(
                scope = scope,
                id = base.id,
                operation = UUID.randomUUID().toString(),
                version = base.version ?: error("Required value was null."),
                sourceDay = sourceDay,
                day = culinaryDay(Date(base.dueMillis)),
                storeCode = base.storeCode,
                store = base.store,
                productId = base.productId,
                product = base.product,
                due = preorderDateFormat("yyyy-MM-dd HH:mm").format(
                    Date(base.dueMillis),
                ),
                weight = base.weight.toPlainString(),
                note = base.note ?: "",
                creator = base.creator ?: session.profile.fullName,
                cancelled = true,
            ),
        )
    }

    private suspend fun write(
        record: CulinaryPreorderDraft,
    ): Boolean = database.withTransaction {
        // At most one draft per scope and id: a second save while one is queued returns false
        // instead of overwriting it.
        if (dao.draft(record.scope, record.id) != null) return@withTransaction false
        dao.save(record)
        true
    }

    suspend fun discardConflict(
        session: Session,
        id: String,
        operation: String,
    ): Boolean = database.withTransaction {
        val scope = culinaryScope(endpoint, session)
        val draft = dao.draft(scope, id) ?: return@withTransaction false
        // Only the exact operation, and only while in Conflict, is dropped, so a queued or
        // replaced draft stays.
        if (draft.operation != operation ||
            draft.status != CulinaryPreorderDraftStatus.Conflict
        ) {
            return@withTransaction false
        }
        dao.discard(scope, draft.id, draft.operation)
        true
    }

    suspend fun retryQueue(
        session: Session,
    ): Map<String, CulinaryPreorderResult?> = lock.withLock {
        // Without submit permission nothing is replayed and the map is empty.
        if (!api.canSubmitCulinaryPreorders(session)) return emptyMap()
        val scope = culinaryScope(endpoint, session)
        // Each day a draft touches maps to the last board read for it, or null if none was read.
        val results = mutableMapOf<String, CulinaryPreorderResult?>()

        suspend fun readDay(day: String): CulinaryPreorderResult {
            val result = preorders.readForReplay(session, day).also {
                results[day] = it
            }
            return result
        }

        // Both days are listed up front, so callers see them even when processing stops early.
        dao.pending(scope, CulinaryPreorderDraftStatus.Conflict).forEach { original ->
            results.putIfAbsent(original.sourceDay, null)
            results.putIfAbsent(original.day, null)
            try {
                // Null means the draft is gone, replaced, or was just marked Conflict; it is
                // skipped.
                val draft = claim(session, original, ::readDay) ?: return@forEach
                val submission = CulinaryPreorderSubmission(draft)
                val response = api.submitCulinaryPreorder(session, submission)
                // An unconfirmed response leaves the draft Pending, and the next run resubmits it.
                if (!submission.confirms(
                        response,
                        session.profile.organization,
                    )
                ) {
                    return@forEach
                }
                // The target day is reread, and the row must reflect the submission before the
                // draft counts as done.
                val result = readDay(draft.day)
                val fresh = result.freshBoard ?: return@forEach
                val row = fresh.rows.firstOrNull { it.id == draft.id }
                if (!submission.reflectedIn(row)) return@forEach
                // A moved preorder only counts as done once it has left its source day.
                if (draft.day != draft.sourceDay) {
                    val source = readDay(draft.sourceDay).freshBoard ?: return@forEach
                    if (source.rows.any { it.id == draft.id }) return@forEach
                }
                dao.discard(scope, original.id, original.operation)
            } catch (exception: AuthException) {
                // Only these three reasons mark a Conflict; other AuthException reasons leave the
                // draft for a later run. Other exception types are not caught here.
                if (exception.reason in setOf(
                        AuthFailure.Conflict,
                        AuthFailure.AccessDenied,
                        AuthFailure.PreorderRejected,
                    )
                ) {
                    markConflict(original, exception.responseMessage)
                    // Both days are reread so the results carry the server state the conflict must
                    // be resolved against.
                    readDay(original.sourceDay)
                    if (original.sourceDay != original.day) {
                        readDay(original.day)
                    }
                }
            }
        }
        results
    }

    private suspend fun claim(
        session: Session,
        draft: CulinaryPreorderDraft,
        readDay: suspend (String) -> CulinaryPreorderResult,
    ): CulinaryPreorderDraft? {
        val current = dao.draft(draft.scope, draft.id) ?: return null
        // A different operation means the draft was replaced since the replay loop read it.
        if (current.operation != draft.operation) return null
        // Pending means an earlier run claimed it, so it is resubmitted without rechecking the
        // board.
        if (current.status == CulinaryPreorderDraftStatus.Pending) return current
        if (current.status != CulinaryPreorderDraftStatus.Local) return null
        val fresh = readDay(draft.sourceDay).freshBoard ?: return null
        val row = fresh.rows.firstOrNull { it.id == draft.id }
        // No server row for a nonzero version means the preorder is gone; version 0 with no row is
        // a new one.
        if (row == null && draft.version != 0) {
            markConflict(draft)
            return null
        }
        // A changed version or a row this session may not edit means the server moved on from the
        // draft's base.
        if (row != null &&
            (row.version != draft.version || !row.canEdit(session))
        ) {
            markConflict(draft)
            return null
        }
        // The board read suspends, so the status is rechecked inside the transaction before
        // switching Local to Pending.
        return database.withTransaction {
            val latest = dao.draft(draft.scope, draft.id) ?: return@withTransaction null
            if (latest.operation != draft.operation ||
                latest.status != CulinaryPreorderDraftStatus.Local
            ) {
                return@withTransaction null
            }
            val pending = latest.copy(status = CulinaryPreorderDraftStatus.Pending)
            dao.save(pending)
            pending
        }
    }

    private suspend fun markConflict(draft: CulinaryPreorderDraft, message: String? = null) {
        database.withTransaction {
            val current = dao.draft(draft.scope, draft.id)
            // Only the same operation is marked; the message stays null for conflicts found by
            // claim.
            if (current?.operation == draft.operation) {
                dao.save(
                    current.copy(
                        status = CulinaryPreorderDraftStatus.Conflict,
                        failureMessage = message,
                    ),
                )
            }
        }
    }
}
