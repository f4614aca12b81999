/*
 * Summarises one archived day by label, count, first and last strings.
 */
package com.bravilia.aa.nativeapp

data class NoSalesArchivedDay(
    val day: String,
    val count: Int,
    val first: String,
    val last: String,
)
