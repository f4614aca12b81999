/*
 * Immutable storefront editing state; defaults describe an empty, unchanged, idle editor without
 * error.
 */
package com.bravilia.aa.nativeapp

data class StorefrontEditor(
    val items: List<StorefrontItem> = emptyList(),
    val dirty: Boolean = false,
    val saving: Boolean = false,
    val scan: StorefrontScanDraft? = null,
    val error: Int? = null
)
