/*
 * Parses storefront rows into assortment states keyed by article, keeping first-seen order. Every
 * row is kept with no filtering, and a second row for the same article aborts the whole read with
 * IOException.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.BinaryRows
import java.io.IOException
import java.io.InputStream

internal fun readStorefrontAssortment(
    stream: InputStream,
    scope: String,
    store: String,
): List<StorefrontAssortmentState> {
    val products = linkedMapOf<String, StorefrontAssortmentState>()
    BinaryRows.read(stream) { row ->
        val product = StorefrontAssortmentState.fromRow(scope, store, row)
        if (products.put(product.article, product) != null) {
            throw IOException("Duplicate article in storefront assortment")
        }
    }
    return products.values.toList()
}
