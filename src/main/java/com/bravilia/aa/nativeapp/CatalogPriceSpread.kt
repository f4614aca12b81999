/*
 * Groups a difference with a lowest and a highest value, all as doubles.
 */
package com.bravilia.aa.nativeapp

data class CatalogPriceSpread(
    val difference: Double,
    val lowest: Double,
    val highest: Double,
)
