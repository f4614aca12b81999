/*
 * Holds scan state, starting as loading with no capture, pending item, items, last barcode or scan
 * time.
 */
package com.bravilia.aa.nativeapp

data class StorefrontScanDraft(
    val loading: Boolean = true,
    val denied: Boolean = false,
    val capture: SessionScreen.BarcodeScan? = null,
    val pending: StorefrontItem? = null,
    val items: List<StorefrontItem> = emptyList(),
    val lastBarcode: String? = null,
    val lastScanAt: Long = 0,
)
