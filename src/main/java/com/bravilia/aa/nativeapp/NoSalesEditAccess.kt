/*
 * Holds edit permission and report-button visibility for a scope.
 */
package com.bravilia.aa.nativeapp

data class NoSalesEditAccess(
    val scope: String,
    val allowed: Boolean,
    val showReportButtons: Boolean = true
)
