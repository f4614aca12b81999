/*
 * Bundles the picked answers; exclusionEdit and print stay null unless given.
 */
package com.bravilia.aa.nativeapp

data class NoSalesChoice(
    val showcase: Int?,
    val priceTag: Int?,
    val availability: String,
    val quantity: String,
    val exclusionEdit: String? = null,
    val print: NoSalesPrint? = null,
)
