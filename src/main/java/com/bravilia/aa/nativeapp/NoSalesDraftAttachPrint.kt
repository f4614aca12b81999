/*
 * Attaches a print request to an existing pending no-sales draft. invoke accepts the draft only if
 * it still carries the given operation, is unsubmitted, has no price tag and gets a positive print
 * quantity. It then requires the stored snapshot row to fingerprint like the incoming row, and
 * rewrites the draft with that fingerprint as baseline plus the print fields.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

internal class NoSalesDraftAttachPrint(
    private val session: Session,
    private val repository: NoSalesDraftRepository,
    private val row: NoSalesWireRow,
    private val print: NoSalesPrint,
    private val operation: String
) {
    suspend operator fun invoke(): Boolean {
        val scope = session.noSalesScope(repository.endpoint)
        val current = repository.dao.draft(scope, row.id) ?: return false
        if (
            current.operation != operation || current.state != "Pending" ||
            current.submittedVersion != null || current.priceTag != 0 || print.quantity <= 0
        ) {
            return false
        }
        // The fingerprint always includes print data, and includes exclusion data only when the
        // draft already holds an exclusion edit.
        val fingerprint = row.fingerprint(current.exclusionEdit != null, true)
        val currentRow = repository.snapshots.currentRecord(scope, row.storeCode, row.productId)?.row
            ?: return false
        if (currentRow.fingerprint(current.exclusionEdit != null, true) != fingerprint) return false
        repository.dao.write(current.copy(
            baseline = fingerprint,
            printFormat = print.format.wireName,
            printQuantity = print.quantity
        ))
        return true
    }
}
