/*
 * Pairs a store snapshot with an integer count.
 */
package com.bravilia.aa.nativeapp

data class StockActualizationStore(
    val store: StoreSnapshot,
    val count: Int
)
