/*
 * Holds one store's price in cents and its optional stock; the quote is in stock only when stock
 * is finite and above zero.
 */
package com.bravilia.aa.nativeapp

data class CatalogPriceQuote(
    val code: String,
    val title: String,
    val cents: Long,
    val stock: Double?,
) {
    val inStock: Boolean get() = stock != null && stock.isFinite() && stock > 0
}
