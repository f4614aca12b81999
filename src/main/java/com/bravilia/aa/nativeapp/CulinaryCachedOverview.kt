package com.bravilia.aa.nativeapp

/**
 * provisionalFrom defaults to null, so constructors may omit it; usedAt affects equality.
 */
data class CulinaryCachedOverview(
    val scope: String,
    val day: String,
    val store: String,
    val serverTime: Long,
    val payload: String,
    val usedAt: Long,
    val provisionalFrom: String? = null,
)
