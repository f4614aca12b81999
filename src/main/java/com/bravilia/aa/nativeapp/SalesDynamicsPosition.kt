package com.bravilia.aa.nativeapp

/**
 * Store code plus product id; data-class equality lets it key sets and maps.
 */
data class SalesDynamicsPosition(val store: String, val product: String)
