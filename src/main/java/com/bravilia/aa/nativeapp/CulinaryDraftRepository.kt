package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex

internal class CulinaryDraftRepository(
    private val database: SessionDatabase,
    private val endpoint: String,
    private val api: AuthApi,
    private val overview: CulinaryOverviewRepository,
    private val photos: CulinaryPhotoFiles
) {
    private val dao = database.culinaryDrafts()
    private val syncLock = Mutex()

    suspend fun list(session: Session, day: String, store: String) = dao.list(
        scope = culinaryScope(endpoint, session),
        day = day,
        store = store
    )

    // The badge and user message describe every local miss, including interim misses from other days or stores.
    suspend fun queue(session: Session): CulinaryQueue = database.withTransaction {
        // Reading inside one transaction keeps the count and the message from the same snapshot.
        val scope = culinaryScope(endpoint, session)
        val drafts = dao.accountDrafts(scope) + database.culinaryInterims().pending(scope)
            .map(CulinaryInterimPhoto::draft)
        // The first draft with any matching state sets the message, so list order (account drafts,
        // interims, then posts) outranks the order of the when branches.
        val messageRes = (drafts + dao.accountPosts(scope).map(CulinaryPostingCheck::draft)).firstNotNullOfOrNull { draft ->
            when {
                draft.state == CulinaryDraftStatus.Conflict -> R.string.culinary_draft_conflict
                draft.state == CulinaryDraftStatus.Retry -> R.string.culinary_queue_retry
                draft.state == CulinaryDraftStatus.PhotoUnavailable -> R.string.culinary_photo_error
                draft.needsStock && draft.localPhoto != null -> R.string.culinary_pending_stock
                else -> null
            }
        }
        // Posting checks can set the message but are never counted.
        CulinaryQueue(count = drafts.size, error = messageRes)
    }

}
