/*
 * Holds one store's catalog row for an article; stock, price, barcode, unit and storeSsr may be
 * null.
 */
package com.bravilia.aa.nativeapp

data class IlliquidsCatalogPosition(
    val store: String,
    val article: String,
    val networkSsr: String,
    val stock: Double?,
    val price: Double?,
    val name: String,
    val barcode: String?,
    val unit: String?,
    val storeSsr: Double?,
)
