/*
 * Plain value holder for one summary entry; equality and copy come from the data class.
 */
package com.bravilia.aa.nativeapp

data class CulinarySummaryReceipt(
    val scope: String,
    val day: String,
    val store: String,
    val product: String,
    val slot: String,
    val floor: Int
)
