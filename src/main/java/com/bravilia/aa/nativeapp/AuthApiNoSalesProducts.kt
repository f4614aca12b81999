/*
 * Parses a No Sales store export into products in row order. `present` turns true once any row is
 * read, even if every row is then filtered out. Rows rejected by fromExport are skipped, and a
 * repeated productId aborts with IOException.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.BinaryRows
import java.io.IOException
import java.io.InputStream

internal fun readNoSalesProducts(
    stream: InputStream,
    scope: String,
    store: String,
    visibleFields: Set<String>,
): NoSalesProductExport {
    var present = false
    val products = linkedMapOf<String, NoSalesProduct>()
    BinaryRows.read(stream) { row ->
        present = true
        val product = NoSalesProduct.fromExport(scope, store, row, visibleFields) ?: return@read
        if (products.put(product.productId, product) != null) {
            throw IOException("Duplicate product in No Sales store export")
        }
    }
    return NoSalesProductExport(present, products.values.toList())
}
