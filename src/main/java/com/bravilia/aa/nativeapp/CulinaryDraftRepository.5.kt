package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is an excerpt: it shows one part of the CulinaryDraftRepository class.
// This part holds the retry queue run, which walks the pending drafts group by group,
// refreshes and reads each group's overview, and submits the drafts that may be sent.
// Members used here and declared in other parts of the class:
//   private suspend fun submitDraft(session: Session, snapshot: CulinarySnapshot, draft: CulinaryDraft, onClaimed: (CulinaryDraft) -> Unit)
//   private suspend fun posting(draft: CulinaryDraft): CulinaryDraft?
class CulinaryDraftRepository(
    private val database: SessionDatabase,
    private val endpoint: String,
    private val api: AuthApi,
    private val overview: CulinaryOverviewRepository,
) {
    private val dao = database.requireCulinary()

    // Serializes queue replays.
    private val syncLock = Mutex()

    /** Serially reconciles pending drafts one exact group at a time, replaying as each group refreshes. */
    suspend fun retryQueue(
        session: Session,
        onClaimed: (CulinaryDraft) -> Unit,
    ): CulinaryReplayResult? = syncLock.withLock {
        if (!api.canSubmitCulinaryReport(session)) return@withLock null
        val scope = culinaryScope(endpoint, session)
        val groups = database.withTransaction {
            (dao.accountDrafts(scope) + dao.accountPosts(scope).map { it.draft })
                .filter { it.readyToSend }
                .groupBy { it.day to it.store }
        }
        // No ready drafts gives null, not an empty result.
        if (groups.isEmpty()) return@withLock null
        val updated = linkedSetOf<Pair<String, String>>()
        for ((key, pending) in groups) {
            val (day, store) = key
            // Only groups whose overview refreshed to a new state are replayed.
            if (overview.refresh(session, day, store) != CulinaryReadResult.Updated) continue
            // A key is recorded once its refresh reports Updated, even if nothing is then
            // submitted because the read fails or editing is closed.
            updated += key
            val snapshot = overview.read(session, day, store) ?: continue
            if (!snapshot.canEdit) continue
            for (group in pending) {
                submitDraft(session, snapshot, group, onClaimed)
                var lastSubmitted = group
                while (true) {
                    // A draft still posting ends the chain; otherwise a newer ready operation on the same item follows.
                    val next = database.withTransaction {
                        // The posting check and the follow-up lookup share one transaction, so a
                        // submit cannot start between them.
                        if (posting(lastSubmitted) != null) return@withTransaction null
                        dao.draft(scope, day, store, lastSubmitted.product, lastSubmitted.slot)?.takeIf {
                            // Requiring a different operation ends the loop when the stored draft
                            // is still the one just submitted, instead of sending it again.
                            it.operation != lastSubmitted.operation && it.readyToSend
                        }
                    } ?: break
                    // The overview is read again before each follow-up because the previous submit
                    // may have changed it; a missing or locked overview ends the chain.
                    val current = overview.read(session, day, store)?.takeIf { it.canEdit } ?: break
                    submitDraft(session, current, next, onClaimed)
                    lastSubmitted = next
                }
            }
        }
        CulinaryReplayResult(updated)
    }
}
