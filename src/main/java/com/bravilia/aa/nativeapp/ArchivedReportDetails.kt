/*
 * Groups a report's table headers and rows with author, date, time and total.
 */
package com.bravilia.aa.nativeapp

data class ArchivedReportDetails(
    val headers: List<String>,
    val rows: List<List<String>>,
    val author: String?,
    val date: String?,
    val time: String?,
    val total: Int,
)
