package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.math.BigDecimal
import java.util.Date
import java.util.UUID

internal class CulinaryDraftRepository(
    private val database: SessionDatabase,
    private val dao: CulinaryDraftDao,
    private val endpoint: String,
    private val photos: CulinaryPhotoFiles,
    private val overview: CulinaryOverviewRepository,
) {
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
        if (!snapshot.canEdit || store.isBlank() || snapshot.store != store || slot == CulinarySlot.Interim || snapshot.day != culinaryDay(now)) return false
        if (snapshot.dishes.none { it.id == product } || snapshot.stores.none { it.code == store }) return false
        if (snapshot.controls(now).none { it.slot == slot && it.canCapture }) return false
        val zero = stock?.signum() == 0
        // Unless resetting, stock must be 0 to 999999999999 with at most six decimals after
        // trailing zeros are stripped, so 1.5000000 passes (scale 1) and 0.0000001 fails.
        if (!reset && stock != null && (stock.signum() < 0 || stock > BigDecimal("999999999999") || stock.stripTrailingZeros().scale() > 6)) return false
        val scope = culinaryScope(endpoint, session)
        return database.withTransaction {
            // The overview is read again inside the transaction so the checks below see current
            // data; without a stored overview the caller's snapshot is used.
            val current = overview.read(session, snapshot.day, store) ?: snapshot
            if (!current.canEdit) return@withTransaction false
            if (current.dishes.none { it.id == product }) return@withTransaction false
            val accepted = current.checks.lastOrNull { it.product == product && it.slot == slot }
            val existing = dao.draft(scope, snapshot.day, store, product, slot.wire)
            // Without a stored draft, the edited draft counts when the server already accepted its operation.
            val editingAccepted = existing == null && editing != null && accepted?.operation == editing.operation
            // The stored draft must carry the edited draft's operation; when both are null, only a
            // fresh draft is allowed.
            if (existing?.operation != editing?.operation && !editingAccepted) return@withTransaction false
            if (existing?.state == CulinaryDraftStatus.Conflict) return@withTransaction false
            // A stored draft still posting or awaiting receipt makes this save a revision.
            val refreshed = existing?.let { posting(it) ?: it.takeIf { prior -> prior.state.awaitingReceipt } }
            val baseCheck = if (editingAccepted) accepted else record
            val base = when {
                existing != null -> existing.version
                baseCheck == null -> 0
                else -> baseCheck.version ?: return@withTransaction false
            }
            if (base == Int.MAX_VALUE) return@withTransaction false
            // A reset is refused when already reset or when there is nothing to clear.
            if (reset && (existing?.reset == true || existing == null && (base == 0 || baseCheck?.stock == null && baseCheck?.hasPhoto != true))) return@withTransaction false
            val localPhotoChanged = localPhoto != null && localPhoto == editing?.localPhoto
            val photo = localPhoto?.takeIf { !reset && !zero }?.takeIf { photos.file(session, it)?.isFile == true }
            val server = if (existing != null && existing.matches(accepted)) accepted else baseCheck
            // Capture times are compared at whole-second precision.
            val photoTime = captureAt?.let { it / 1000 * 1000 }
            val sameCapture = localPhotoChanged &&
                photoTime == server?.capturedAt &&
                (editingAccepted || server?.photo == existing?.photo)
            // The server photo is kept only without reset or zero stock, and only if no new local
            // photo was given or it is the same capture.
            val reusablePhotoTime = if (reset || zero || (localPhoto != null && !sameCapture)) "" else server?.photo.orEmpty()
            if (localPhoto != null && !reset && !zero && photo == null && reusablePhotoTime.isEmpty()) return@withTransaction false
            // With no photo at all, a stock value is required on a slot that needs stock.
            if (!reset && !zero && photo == null && reusablePhotoTime.isEmpty() && (!slot.stockRequired || stock == null)) return@withTransaction false
            // Time order: capture time, then a same-day past server capture when its photo is
            // kept, else now.
            val recordedTime = captureAt ?: server?.capturedAt
                ?.takeIf { reusablePhotoTime.isNotEmpty() && it <= now.time && culinaryDay(Date(it)) == snapshot.day }
            ?: now.time
            if (recordedTime > now.time || culinaryDay(Date(recordedTime)) != snapshot.day) return@withTransaction false
            val baseOperation = if (existing != null) existing.baseOperation else baseCheck?.operation
            val draft = CulinaryDraft(
                scope, snapshot.day, store, product, slot.wire, base, baseOperation, UUID.randomUUID().toString(), recordedTime,
                stock?.stripTrailingZeros()?.toPlainString(), reset,
                photo = reusablePhotoTime, confirmedStock = confirmedStock, localPhoto = photo,
            )
            if (refreshed != null && refreshed.operation == existing?.operation) dao.savePosting(CulinaryPostingCheck(refreshed))
            // Unposted drafts that differ from the accepted check are marked Conflict.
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

    suspend fun deleteUnusedPhoto(session: Session, id: String) {
        database.withTransaction {
            if (!dao.usesPhoto(culinaryScope(endpoint, session), id)) photos.file(session, id)?.delete()
        }
    }
}
