/*
 * Writes a locally queued no-sales draft for one store product row. invoke checks the repository
 * access gate, the profile's store restriction and the state of any existing draft. It then
 * requires a local product and a snapshot row whose fingerprint equals the incoming row's. The new
 * draft keeps or clears photo fields from the previous draft, and on photo removal the old local
 * path is passed back through discardedPhoto.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.jvm.internal.Ref

internal class NoSalesDraftQueue(
    private val session: Session,
    private val repository: NoSalesDraftRepository,
    private val row: NoSalesWireRow,
    private val choice: NoSalesChoice?,
    private val photo: String?,
    private val removePhoto: Boolean,
    private val operation: String?,
    private val discardedPhoto: Ref.ObjectRef<String?>
) {
    suspend operator fun invoke(): Boolean {
        val profile = session.profile
        val scope = session.noSalesScope(repository.endpoint)
        val gate = repository.access(session)
        if (gate == null || !gate.allowed || !gate.showReportButtons) return false
        if (profile.storeCode != null && profile.storeCode != row.storeCode) return false
        val current = repository.dao.draft(scope, row.id)
        // Drafts that carry an import are never overwritten, and a draft that resets the check is
        // overwritten only while its state is Conflict.
        if (
            current?.flutterImport != null ||
            (current != null && current.resetsCheck && current.state != "Conflict")
        ) {
            return false
        }
        val product = repository.database.noSalesProducts().product(scope, row.storeCode, row.productId)
            ?: return false
        val currentRow = repository.snapshots.currentRecord(scope, row.storeCode, row.productId)?.row
            ?: return false
        // A choice that fails validation against the product stock rejects the call. Without a
        // choice, values stays null, so the draft gets zero showcase and price tag counts.
        val values = choice?.let { NoSalesValues.validate(it, product.stock) ?: return false }
        val exclusion = values?.exclusionEdit != null
        val printIncluded = values?.print != null
        // The photo counts as removed only when a choice comes with no new photo, and removal is
        // requested now or was already flagged on the existing draft.
        val removedPrintPhoto =
            choice != null && photo == null && (removePhoto || current?.removePhoto == true)
        if (currentRow.fingerprint(exclusion, printIncluded) != row.fingerprint(exclusion, printIncluded)) {
            return false
        }
        // The check time uses a fixed UTC+3 offset, whatever the device zone is; for example,
        // 12:00 UTC is stored as 15:00:00.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("GMT+03:00")
        }.format(Date())
        repository.dao.write(NoSalesDraft(
            scope = scope,
            recordId = row.id,
            store = row.storeCode,
            product = row.productId,
            operation = operation ?: UUID.randomUUID().toString(),
            baseline = row.fingerprint(exclusion, printIncluded),
            showcase = values?.showcase ?: 0,
            priceTag = values?.priceTag ?: 0,
            availability = values?.availability,
            quantity = values?.quantity,
            checkedAt = timestamp,
            // A draft without a choice is written with version -1
            submittedVersion = if (choice == null) -1L else null,
            localPhoto = if (choice == null || removedPrintPhoto) null else photo ?: current?.localPhoto,
            uploadedPhoto = if (choice == null || photo != null || removedPrintPhoto) null else current?.uploadedPhoto,
            exclusionEdit = values?.exclusionEdit,
            printFormat = values?.print?.format?.wireName,
            printQuantity = values?.print?.quantity,
            removePhoto = removedPrintPhoto
        ))
        // The ref receives the previous local photo path, which is null when there was no earlier
        // draft.
        if (removedPrintPhoto) discardedPhoto.element = current?.localPhoto
        return true
    }
}
