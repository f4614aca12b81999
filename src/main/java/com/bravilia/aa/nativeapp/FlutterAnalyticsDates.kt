/*
 * Groups two optional strings, tableFile and databaseSync, into one value.
 */
package com.bravilia.aa.nativeapp

data class FlutterAnalyticsDates(
    val tableFile: String?,
    val databaseSync: String?,
)
