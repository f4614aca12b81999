/*
 * Holds a dish's loaded history days, reached-end, loading and offline flags, and an optional
 * integer message.
 */
package com.bravilia.aa.nativeapp

data class CulinaryHistoryView(
    val dish: CulinaryDish,
    val days: List<CulinaryHistoryDay> = emptyList(),
    val reachedEnd: Boolean = false,
    val loading: Boolean = false,
    val offline: Boolean = false,
    val message: Int? = null,
)
