/*
 * Folds a sales summary's effects into retail, margin and stock-at-cost totals by looking up each
 * effect's position in quotes. Effects without a quote are skipped, and per-store retail keeps
 * first-seen store order in a linked map. Stock with no later sales and no first sale becomes an
 * attention item, and these items are returned largest cost first. Counters record how many
 * effects fed each total, alongside the full effect count.
 */
@file:JvmName("SalesDynamicsFinanceKt")

package com.bravilia.aa.nativeapp

fun SalesDynamicsData.finance(result: SalesDynamicsSummary): SalesDynamicsFinance {
    var retailBefore = 0.0
    var retailAfter = 0.0
    var marginAfter = 0.0
    var stock = 0.0
    var unsold = 0.0
    var marginBase = 0.0
    var retailPositions = 0
    var marginPositions = 0
    var stockPositions = 0
    val storeRetail = linkedMapOf<String, Double>()
    val attention = mutableListOf<SalesDynamicsInventoryFocus>()

    result.effects.forEach { effect ->
        val price = quotes[effect.check.position] ?: return@forEach
        // Only finite, positive prices are counted
        val retail = price.retail?.takeIf { it.isFinite() && it > 0 }
        val receipt = price.receiptCost?.takeIf { it.isFinite() && it > 0 }
        val quantity = price.stock?.takeIf { it.isFinite() && it >= 0 }
        if (retail != null) {
            retailPositions++
            retailBefore += effect.before * retail
            // Retail after the change also feeds the per-store map, so the storeRetail values sum
            // to retailAfter.
            val sold = effect.after * retail
            retailAfter += sold
            storeRetail[effect.check.position.store] = storeRetail.getOrDefault(effect.check.position.store, 0.0) + sold
            // Example: retail 10, receipt 6 and after 3 add margin 12 on a base of 30, which gives
            // 40%.
            if (receipt != null) {
                marginPositions++
                marginAfter += effect.after * (retail - receipt)
                marginBase += sold
            }
        }
        // Stock needs a receipt cost and a quantity but not retail, so stockPositions can exceed
        // retailPositions.
        if (receipt != null && quantity != null) {
            stockPositions++
            val cost = quantity * receipt
            stock += cost
            // Stock that did not sell afterwards and has no first sale
            if (effect.after <= 0 && effect.firstSaleDays == null && cost > 0) {
                unsold += cost
                attention += SalesDynamicsInventoryFocus(effect, cost)
            }
        }
    }

    return SalesDynamicsFinance(
        retailBefore = retailBefore,
        retailAfter = retailAfter,
        grossAfter = marginAfter,
        stockAtCost = stock,
        unsoldStockAtCost = unsold,
        marginPercent = marginBase.takeIf { it > 0 }?.let { marginAfter / it * 100 },
        retailPositions = retailPositions,
        marginPositions = marginPositions,
        stockPositions = stockPositions,
        positions = result.effects.size,
        storeRetail = storeRetail,
        attention = attention.sortedByDescending { it.value }
    )
}
