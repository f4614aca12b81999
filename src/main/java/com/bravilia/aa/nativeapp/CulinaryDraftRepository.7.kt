package com.bravilia.aa.nativeapp

import androidx.room.withTransaction

class CulinaryDraftRepository(
    private val database: SessionDatabase,
    private val endpoint: String
) {
    private val dao = database.culinaryDraftDao()

    // Completes a draft submission inside a database transaction and then removes any photo the draft no longer uses.
    private suspend fun completeSubmission(
        session: Session,
        ready: CulinaryDraft,
        record: CulinaryCheck?
    ) {
        val removable = database.withTransaction {
            val current = dao.draft(ready.scope, ready.day, ready.store, ready.product, ready.slot)
            val retrying = posting(ready)
            val submitted = retrying ?: current
            // A draft that was deleted, or edited under a new operation since this submission
            // began, is left alone, and returning false keeps its photo on disk.
            if (current == null || submitted?.operation != ready.operation) return@withTransaction false
            val receiptScope = culinaryScope(endpoint, session, true)
            val inventoryFloor = ready.summaryFloor
            val stock = record?.stock
            val stockSlot = record?.slot
            // Whether the check's stock and photo allow keeping the summary receipt.
            val statusDraft = if (stockSlot?.stockRequired == true) {
                // When stock is required it must be non-negative, and a positive count also needs
                // a photo, so zero passes with or without a photo.
                stock != null && stock.signum() >= 0 && (stock.signum() == 0 || record?.hasPhoto == true)
            } else {
                record?.hasPhoto == true || stock?.signum() == 0
            }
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
                        metricDay = ready.day,
                        store = ready.store,
                        productId = ready.product,
                        slot = ready.slot,
                        inventoryFloor = inventoryFloor
                    )
                )
            }
            if (retrying == null) {
                dao.discard(ready.scope, ready.day, ready.store, ready.operation)
                return@withTransaction true
            }
            dao.discardPosting(ready.scope, ready.day, ready.store, ready.operation)
            val version = record?.version
            // A version at Int.MAX_VALUE is handled like a missing one and marks a conflict.
            val completed = if (
                version == null ||
                record?.operation != ready.operation ||
                version == Int.MAX_VALUE
            ) {
                current.copy(status = CulinaryDraftStatus.Conflict)
            } else {
                // Adopts the record's photo only if the draft still holds the photo and capture
                // time that were submitted; otherwise a newer local photo is kept.
                val sameLocalPhoto = current.localPhoto != null &&
                    current.localPhoto == ready.localPhoto &&
                    current.capturedAt == ready.capturedAt
                current.copy(
                    version = version,
                    status = CulinaryDraftStatus.Local,
                    operation = ready.operation,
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
        // Runs only after the transaction commits, so the photo is never deleted for a rolled-back
        // change.
        if (removable) ready.localPhoto?.let { deleteUnusedPhoto(session, it) }
    }

}
