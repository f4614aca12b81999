package com.bravilia.aa.nativeapp

/** Dates to mark around the selected sales day, with an optional action to open one. */
data class ReportSalesMarkers(
    val selectedDay: String,
    val dates: Set<String>,
    val open: ((String) -> Unit)? = null,
)
