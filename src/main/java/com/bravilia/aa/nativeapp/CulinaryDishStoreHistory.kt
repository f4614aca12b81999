/*
 * Store history holding optional days and an optional error code, both null by default.
 */
package com.bravilia.aa.nativeapp

data class CulinaryDishStoreHistory(
    val days: List<CulinaryHistoryDay>? = null,
    val error: Int? = null
)
