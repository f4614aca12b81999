/*
 * Pairs a scope string with an operation string as one immutable value.
 */
package com.bravilia.aa.nativeapp

data class NoSalesFlutterReceipt(
    val scope: String,
    val operation: String
)
