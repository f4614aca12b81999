/*
 * Maps a list index to the string key of the product at that index.
 */
package com.bravilia.aa.nativeapp

internal class ProductKey(private val key: (CatalogProduct) -> String, private val items: List<CatalogProduct>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
