/*
 * Derives checked, pending, absent, photo and clean flags from one wire row, and needsPhoto adds a
 * day cutoff to decide whether a photo is still owed.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

data class NoSalesOverviewPosition(val row: NoSalesWireRow) {
    val storeCode: String
        get() = row.storeCode
    val checked: Boolean
        get() = !row.checkedAt.isNullOrBlank()
    val pending: Boolean
        get() = row.hasPendingOverviewRequest
    val absent: Boolean
        get() = NoSalesFilter.Absent.matches(row)
    val photo: Boolean
        get() = !row.photoUrl.isNullOrBlank()

    // Clean when checked and either shown with nothing missing, or on a non-zero, non-3 showcase with a price tag and a photo
    val clean: Boolean
        get() = checked && (
            (row.showcase == 0 && row.priceTag != 1 && (row.availability ?: 0) == 0) ||
                (row.showcase != null && row.showcase != 0 && row.showcase != 3 && row.priceTag == 1 && photo)
            )

    fun needsPhoto(day: String): Boolean {
        // A row fails here if any precondition fails, including a request status that is neither
        // blank nor "Выставлен".
        if (!checked || pending || absent || photo || !(row.requestStatus.isNullOrBlank() || row.requestStatus == "Выставлен")) return false
        // The first ten characters are compared with day as strings, so both need the same
        // sortable layout, and an exclusion ending on day itself still suppresses the request.
        val excludedUntil = row.excludeUntil?.take(10)
        if (excludedUntil != null && excludedUntil >= day) return false
        // Showcase 0 with availability null or at most 0 needs no photo.
        if (row.showcase == 0 && (row.availability ?: 0) <= 0) return false
        return true
    }
}
