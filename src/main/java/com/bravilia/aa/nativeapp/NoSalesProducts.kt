/*
 * Shared helpers for the no-sales report: read trimmed text or finite numbers from a loosely typed
 * field map, split a search query into terms, match wire rows against them, and build a cache
 * scope key from the session.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

internal val reportMetricFields = setOf(
    "sale_price", "ssr", "status", "last_receipt_date", "last_receipt_quantity"
)

private fun Map<String, Any?>.metricText(field: String): String? =
    this[field]?.toString()?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Blank, unparseable or non-finite values give null, e.g. " 4.50 " gives 4.5.
 */
private fun Map<String, Any?>.metricNumber(field: String): Double? {
    val value = metricText(field)?.toDoubleOrNull()
    return value?.takeIf { it.isFinite() }
}

internal fun noSalesReportSearchTerms(query: String): List<String> =
    query.trim().split(reportSearchWhitespace).filter(String::isNotEmpty)

/**
 * Each term must appear, ignoring case, in the name, id or barcode; an empty term list matches
 * every row.
 */
internal fun NoSalesWireRow.matchesReportSearch(terms: List<String>): Boolean =
    terms.all { term ->
        productName?.contains(term, ignoreCase = true) == true ||
            productId.contains(term, ignoreCase = true) ||
            barcode?.contains(term, ignoreCase = true) == true
    }

// Length-prefixes each part so that different part splits cannot produce the same scope key.
internal fun Session.noSalesScope(endpoint: String): String {
    val store = if (profile.canViewOtherStoresNoSales) "" else profile.storeCode.orEmpty()
    return listOf(endpoint, profile.organization, profile.id, store)
        .joinToString("") { identity -> "${identity.length}:$identity" }
}

private val reportSearchWhitespace = Regex("\\s+")
