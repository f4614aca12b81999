/*
 * Maps a list index to whatever contentType returns for the product at that index.
 */
package com.bravilia.aa.nativeapp

internal class ProductContentType(private val contentType: (CatalogProduct) -> Any?, private val items: List<CatalogProduct>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
