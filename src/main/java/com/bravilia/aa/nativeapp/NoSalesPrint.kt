/*
 * Pairs a StorefrontPriceTagFormat with an integer quantity for a No Sales print.
 */
package com.bravilia.aa.nativeapp

data class NoSalesPrint(
    val format: StorefrontPriceTagFormat,
    val quantity: Int
)
