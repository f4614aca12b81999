/*
 * Builds one storefront assortment record from a loosely typed row, rejecting rows for another
 * store or without an article.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException

data class StorefrontAssortmentState(
    val scope: String,
    val store: String,
    val article: String,
    val status: String?,
    val cluster: String?,
) {
    companion object {
        @Throws(IOException::class)
        fun fromRow(
            scope: String,
            store: String,
            row: Map<String, Any?>,
        ): StorefrontAssortmentState {
            // A missing store_code yields null, which never equals store, so that row is rejected
            // too.
            if (row["store_code"]?.toString() != store) throw IOException("Unexpected store in storefront assortment")
            // A product_id that is blank after trimming counts as missing.
            val article = row.assortmentText("product_id") ?: throw IOException("Missing storefront assortment article")
            // Blank status or report_4 values become null rather than failing.
            return StorefrontAssortmentState(
                scope = scope,
                store = store,
                article = article,
                status = row.assortmentText("status"),
                cluster = row.assortmentText("report_4"),
            )
        }

        // Trimmed text of a row field, or null when it is missing or blank.
        private fun Map<String, Any?>.assortmentText(field: String): String? =
            this[field]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    }
}
