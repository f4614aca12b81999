/*
 * Suspending storage contract for preorder drafts, with every call scoped by scope: save writes a
 * whole draft, discard removes one by id and operation, and queries read by day, id or status.
 */
package com.bravilia.aa.nativeapp

interface CulinaryPreorderDraftDao {
    suspend fun lastFlutterQueueOrder(scope: String): Long?

    suspend fun save(draft: CulinaryPreorderDraft)

    suspend fun discard(scope: String, id: String, operation: String)

    suspend fun drafts(scope: String, day: String): List<CulinaryPreorderDraft>

    suspend fun draft(scope: String, id: String): CulinaryPreorderDraft?

    suspend fun pending(scope: String, excluded: CulinaryPreorderDraftStatus): List<CulinaryPreorderDraft>
}
