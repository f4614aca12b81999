/*
 * Pairs a cached history payload string with its key fields and usedAt.
 */
package com.bravilia.aa.nativeapp

data class CulinaryCachedHistory(
    val scope: String,
    val day: String,
    val store: String,
    val product: String,
    val before: String,
    val payload: String,
    val usedAt: Long,
)
