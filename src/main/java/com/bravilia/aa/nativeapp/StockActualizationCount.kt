/*
 * Per-store total for a scope, as returned by `counts`.
 */
package com.bravilia.aa.nativeapp

data class StockActualizationCount(val store: String, val total: Int)
