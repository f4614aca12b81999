/*
 * Splits per-store states into pinned and scrollable column lists.
 */
package com.bravilia.aa.nativeapp

data class CatalogStoreColumns(val pinned: List<StockActualizationState>, val scrollable: List<StockActualizationState>)
