package com.bravilia.aa.nativeapp

/** Trimmed text of a product row's field, or null when it is missing or blank. */
internal fun Map<String, Any?>.productText(field: String): String? =
    this[field]?.toString()?.trim()?.takeIf { it.isNotEmpty() }

@JvmName("productTextOf")
internal fun productText(row: Map<String, Any?>, field: String): String? = row.productText(field)
