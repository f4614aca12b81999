/*
 * Pairs an archived report with one wire row; check time and quantity default to values taken from
 * that row.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.math.BigDecimal
import java.math.RoundingMode

data class NoSalesArchivePosition(
    val report: ArchivedReport,
    val row: NoSalesWireRow,
    val sourceCheckTime: String? = row.checkedAt,
    val warehouseQuantity: BigDecimal? = row.reportRequestQuantity(),
) {
    /**
     * Null unless status matches and quantity is positive; above 99 rounds to whole units, else
     * one decimal: 150.4 gives "150", 2.35 gives "2.4", 2.0 gives "2".
     */
    val deliveredQuantityLabel: String?
        get() = warehouseQuantity
            ?.takeIf { row.requestStatus == "Выставлен" && it.signum() > 0 }
            ?.let { it.setScale(if (it > BigDecimal.valueOf(99L)) 0 else 1, RoundingMode.HALF_UP) }
            ?.stripTrailingZeros()
            ?.toPlainString()
}
