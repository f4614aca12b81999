/*
 * One dated history tile: an optional checkpoint and mean, plus a mean-adjusted flag defaulting to
 * false.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal

data class CulinaryHistoryTile(
    val date: String,
    val checkpoint: CulinaryHistoryCheckpoint?,
    val mean: BigDecimal?,
    val meanAdjusted: Boolean = false,
)
