/*
 * Holds one scope and store's synchronization state, including generation and timestamp.
 */
package com.bravilia.aa.nativeapp

data class NoSalesDailySnapshot(
    val scope: String,
    val store: String,
    val generation: String?,
    val synchronizedAt: Long,
    val hasSourceRows: Boolean,
    val fullHistory: Boolean = false,
)
