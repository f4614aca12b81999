/*
 * Immutable per-store snapshot: a total plus per-slot counts, with meanRules defaulting to zero.
 */
package com.bravilia.aa.nativeapp

data class CulinaryStore(val code: String, val title: String, val total: Int, val counts: Map<CulinarySlot, CulinaryCounts>, val meanRules: Int = 0)
