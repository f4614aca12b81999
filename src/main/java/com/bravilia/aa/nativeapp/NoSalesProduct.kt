/*
 * Builds NoSalesProduct records from export rows keyed by column name and masks metrics outside a
 * visible field set. fromExport checks the store, skips rows with no report_1 value, requires a
 * product_id, and reads stock from the full row but other metrics only from visible columns.
 * visible applies the same masking to an existing record.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException

data class NoSalesProduct(
    val scope: String,
    val store: String,
    val productId: String,
    val stock: Double?,
    val salePrice: Double? = null,
    val ssr: Double? = null,
    val status: String? = null,
    val receiptDate: String? = null,
    val receiptQuantity: Double? = null,
) {
    /**
     * Nulls each metric whose field name is absent from fields, leaving scope, store, productId
     * and stock unchanged. receiptQuantity needs both receipt names, matching fromExport's rule
     * that quantity depends on the date.
     */
    fun visible(fields: Set<String>): NoSalesProduct =
        copy(
            salePrice = if ("sale_price" in fields) salePrice else null,
            ssr = if ("ssr" in fields) ssr else null,
            status = if ("status" in fields) status else null,
            receiptDate = if ("last_receipt_date" in fields) receiptDate else null,
            receiptQuantity =
                if ("last_receipt_date" in fields && "last_receipt_quantity" in fields) receiptQuantity else null,
        )

    companion object {
        @Throws(IOException::class)
        fun fromExport(
            scope: String,
            store: String,
            row: Map<String, Any?>,
            visibleFields: Set<String>,
        ): NoSalesProduct? {
            // A missing store_code also fails here, so an unexpected store aborts the whole read
            // rather than skipping one row.
            if (row["store_code"]?.toString() != store) {
                throw IOException("Unexpected store in product export")
            }
            val rowNumber = row["report_1"]?.toString()
            // Rows whose report_1 is missing or blank return null instead of a product.
            if (rowNumber.isNullOrBlank()) return null
            val product = row["product_id"]?.toString()?.takeIf(String::isNotBlank)
                ?: throw IOException("Missing No Sales product ID")
            // Only the stock metric is read from the unfiltered row, so stock is never hidden by
            // visibleFields.
            val visibleRow = row.filterKeys { it in visibleFields }
            val receiptDate = visibleRow.metricText("last_receipt_date")
            return NoSalesProduct(
                scope = scope,
                store = store,
                productId = product,
                stock = row.metricNumber("stock"),
                salePrice = visibleRow.metricNumber("sale_price"),
                ssr = visibleRow.metricNumber("ssr"),
                status = visibleRow.metricText("status"),
                receiptDate = receiptDate,
                receiptQuantity =
                    if (receiptDate == null) null else visibleRow.metricNumber("last_receipt_quantity"),
            )
        }
    }
}

/**
 * Trims the value, so a missing, empty or whitespace-only cell yields null.
 */
private fun Map<String, Any?>.metricText(field: String): String? =
    this[field]?.toString()?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Unparsable, NaN or infinite values become null, so " 12.5 " gives 12.5 and "NaN" gives null.
 */
private fun Map<String, Any?>.metricNumber(field: String): Double? {
    val value = metricText(field)?.toDoubleOrNull()
    return value?.takeIf { it.isFinite() }
}
