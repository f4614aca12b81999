/*
 * Pairs a scope string with an operation string in one value.
 */
package com.bravilia.aa.nativeapp

data class FlutterCulinaryDraftImportRecord(
    val scope: String,
    val operation: String,
)
