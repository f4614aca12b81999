/*
 * Holds aggregated retail, margin and stock-at-cost totals, with per-store retail and unsold stock
 * items.
 */
package com.bravilia.aa.nativeapp

data class SalesDynamicsFinance(
    val retailBefore: Double,
    val retailAfter: Double,
    val grossAfter: Double,
    val stockAtCost: Double,
    val unsoldStockAtCost: Double,
    val marginPercent: Double?,
    val retailPositions: Int,
    val marginPositions: Int,
    val stockPositions: Int,
    val positions: Int,
    val storeRetail: Map<String, Double>,
    val attention: List<SalesDynamicsInventoryFocus>
) {
    /**
     * Positive when retail after exceeds retail before.
     */
    val retailDifference: Double get() = retailAfter - retailBefore
}
