/*
 * Holds per-scope stock actualization settings: which columns are visible, whether other stores
 * are allowed, and sync metadata whose time defaults to 0.
 */
package com.bravilia.aa.nativeapp

data class StockActualizationAccess(
    val scope: String,
    val allowsOtherStores: Boolean,
    val priceVisible: Boolean,
    val receiptVisible: Boolean,
    val ssrVisible: Boolean,
    val statusVisible: Boolean = false,
    val catalogFields: String? = null,
    val assignedOnly: String? = null,
    val generation: String? = null,
    val synchronizedAt: Long = 0,
    val dailySalesVisible: Boolean = false,
)
