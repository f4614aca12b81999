/*
 * Holds one task article: an optional catalog product, stock amount and receipt.
 */
package com.bravilia.aa.nativeapp

data class StoreTaskArticle(
    val product: CatalogProduct?,
    val stock: Double?,
    val receipt: String?
)
