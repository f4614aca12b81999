/*
 * Builds one stock actualization entry from a single export row, given as a column map, for a
 * given scope. Store and product codes are required, and the store must match an optional allowed
 * store. Stock and stock-days values are always read when present. Every other field is kept only
 * when its visibility key is in the visible set. Note-type columns are packed into one JSON
 * string.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import org.json.JSONObject

data class StockActualizationState(
    val scope: String,
    val store: String,
    val productId: String,
    val report: String?,
    val stock: Double?,
    val price: Double?,
    val ssr: Double?,
    val stockDays: Double?,
    val receiptDate: String?,
    val status: String?,
    val markup: Double? = null,
    val minimum: Double? = null,
    val margin: String? = null,
    val clusterStatus: String? = null,
    /** Последнее полученное количество приёмки точки. */
    val receiptQuantity: Double? = null,
    /** Последняя цена приёмки точки. */
    val receiptPrice: Double? = null,
    val supplier: String? = null,
    val requestDate: String? = null,
    val requestQuantity: Double? = null,
    val requestSupplier: String? = null,
    /** Тип отсутствия точки из `report_1`, если видимо поле `report1`. */
    val absence: String? = null,
    /** Note-поля (`ctr` и разрешённые `report_1..report_12`) в JSON-виде. */
    val noteFields: String? = null
) {
    companion object {
        /**
         * Captures a signed number inside parentheses, with a dot or comma decimal, e.g. "(-3,5)"
         * gives "-3,5".
         */
        private val marginPattern: Regex = Regex("\\(\\s*(-?\\d+(?:[.,]\\d+)?)\\s*\\)")

        /**
         * Throws IOException when the store or product is blank or missing, or when the store
         * differs from allowedStore. A null allowedStore accepts any store.
         */
        fun fromRow(
            scope: String,
            allowedStore: String?,
            row: Map<String, Any?>,
            visible: Set<String>
        ): StockActualizationState {
            val store = row["store_code"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw IOException("Missing store in stock actualization export")
            if (allowedStore != null && allowedStore != store) {
                throw IOException("Unexpected store in stock actualization export")
            }
            // report comes from report_2 and is never filtered by visibility, unlike the other
            // text fields.
            val report = row["report_2"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            val productId = row["product_id"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw IOException("Missing product in stock actualization export")
            // stock and stockDays skip the visibility check and only need to parse as finite
            // numbers.
            val stock = row.stockActualizationAmount("stock")
            val price = row.stockActualizationNumber(visible, "sale_price")
            val ssr = row.stockActualizationNumber(visible, "ssr")
            val stockDays = row.stockActualizationAmount("stock_days")
            val receiptDate = row.stockActualizationText(visible, "last_receipt_date", "last_receipt_date")
            val status = row.stockActualizationText(visible, "status", "status")
            // report_4 feeds two fields, each gated by its own key, so one can be kept while the
            // other is dropped.
            val clusterStatus = row.stockActualizationText(visible, "report_4", "cluster_status")
            // Берётся последнее число в скобках из report_4
            val margin = row.stockActualizationText(visible, "report_4", "margin")
                ?.let { marginPattern.findAll(it).lastOrNull()?.groupValues?.get(1) }
            // JSONObject.put with a null value leaves the key out, so hidden or empty columns add
            // nothing. If no key remains, length() is 0 and noteFields becomes null.
            val noteFields = JSONObject().apply {
                put("ctr", row.stockActualizationNumber(visible, "ctr"))
                for (number in 1..12) {
                    val name = "report_$number"
                    if (visible.allowsCatalogNoteReport(number)) {
                        // Report values are not trimmed here, so a value of only spaces is still
                        // stored.
                        put(name, row[name]?.toString()?.takeIf { it.isNotEmpty() })
                    }
                }
            }.takeIf { it.length() > 0 }?.toString()
            return StockActualizationState(
                scope = scope,
                store = store,
                productId = productId,
                report = report,
                stock = stock,
                price = price,
                ssr = ssr,
                stockDays = stockDays,
                receiptDate = receiptDate,
                status = status,
                markup = row.stockActualizationNumber(visible, "markup"),
                minimum = row.stockActualizationNumber(visible, "min_stock"),
                margin = margin,
                clusterStatus = clusterStatus,
                receiptQuantity = row.stockActualizationNumber(visible, "last_receipt_quantity"),
                receiptPrice = row.stockActualizationNumber(visible, "last_receipt_price"),
                supplier = row.stockActualizationText(visible, "supplier", "supplier"),
                requestDate = row.stockActualizationText(visible, "request_date", "request_date"),
                requestQuantity = row.stockActualizationNumber(visible, "request_quantity"),
                requestSupplier = row.stockActualizationText(visible, "request_supplier", "request_supplier"),
                absence = row.stockActualizationText(visible, "report_1", "report1"),
                noteFields = noteFields
            )
        }

        /**
         * Accepts any value whose string form parses as a Double. Parsed "NaN" or "Infinity"
         * values are rejected, so both give null.
         */
        private fun Map<String, Any?>.stockActualizationAmount(column: String): Double? =
            this[column]?.toString()?.toDoubleOrNull()?.takeIf { it.isFinite() }

        /**
         * The column name is also its visibility key. For example, "min_stock" must be in visible
         * for minimum to be set.
         */
        private fun Map<String, Any?>.stockActualizationNumber(
            visible: Set<String>,
            column: String
        ): Double? = stockActualizationAmount(column)?.takeIf { column in visible }

        /**
         * Trims the value and returns null when it is empty or when visibleColumn is not in
         * visible. visibleColumn can differ from the source column, as with report_1 and
         * "report1".
         */
        private fun Map<String, Any?>.stockActualizationText(
            visible: Set<String>,
            column: String,
            visibleColumn: String
        ): String? = this[column]?.toString()?.trim()?.takeIf { it.isNotEmpty() && visibleColumn in visible }
    }
}
