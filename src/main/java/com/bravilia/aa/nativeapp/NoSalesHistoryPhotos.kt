/*
 * Holds titled, dated archive entries, an optional opened entry and photo edit, and loading,
 * failed and direct flags that default to false.
 */
package com.bravilia.aa.nativeapp

internal data class NoSalesHistoryPhotos(
    val title: String,
    val dateLabel: String,
    val store: String?,
    val entries: List<NoSalesArchivePosition>,
    val opened: NoSalesArchivePosition? = null,
    val photoEdit: CulinaryMarkedPhoto? = null,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val direct: Boolean = false
)
