/*
 * Keeps a cached preorders payload for a scope and day, with usedAt.
 */
package com.bravilia.aa.nativeapp

data class CulinaryCachedPreorders(
    val scope: String,
    val day: String,
    val payload: String,
    val usedAt: Long,
)
