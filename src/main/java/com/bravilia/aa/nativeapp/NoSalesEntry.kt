/*
 * Wraps a scoped row with local-confirmation state. keepAgainst decides whether that row outlives
 * an incoming server copy.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

data class NoSalesEntry(
    val scope: String,
    val row: NoSalesWireRow,
    val recentlyConfirmed: Boolean = false,
    val resetPreviousCheckedAt: String? = null
) {
    // Локально подтверждённая строка остаётся, пока входящая версия той же строки не новее.
    fun keepAgainst(incoming: NoSalesWireRow): Boolean {
        if (!recentlyConfirmed ||
            row.id != incoming.id ||
            row.productId != incoming.productId ||
            row.storeCode != incoming.storeCode
        ) {
            return false
        }
        val timestampParser = NoSalesTimestampParser()
        // Different createdAt strings still match when both parse to the same instant. An
        // unparsable local value drops the row.
        if (row.createdAt != incoming.createdAt) {
            val rowCreated = timestampParser.instant(row.createdAt) ?: return false
            if (rowCreated != timestampParser.instant(incoming.createdAt)) return false
        }
        val incomingChecked = timestampParser.instant(incoming.checkedAt)
        val resetChecked = timestampParser.instant(resetPreviousCheckedAt)
        // After a reset, keep the row only while the incoming check is present and no later than
        // the pre-reset check time.
        if (resetChecked != null) {
            return incomingChecked != null && incomingChecked <= resetChecked
        }
        val confirmedChecked = timestampParser.instant(row.checkedAt) ?: return false
        // Otherwise the incoming copy must be unchecked or checked no later than the local check.
        // For example, local 10:00 against incoming 10:05 gives false.
        return incomingChecked == null || incomingChecked <= confirmedChecked
    }
}
