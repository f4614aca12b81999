/*
 * Holds one day's optional board, per-scope store histories and an optional error code.
 */
package com.bravilia.aa.nativeapp

data class CulinaryDishOverview(
    val day: String,
    val board: CulinaryDishBoard? = null,
    val histories: Map<CulinaryDishScope, CulinaryDishStoreHistory> = emptyMap(),
    val error: Int? = null,
)
