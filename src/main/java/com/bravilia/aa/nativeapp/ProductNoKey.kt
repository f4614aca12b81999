/*
 * Ignores its product and always returns null.
 */
package com.bravilia.aa.nativeapp

internal object ProductNoKey : (CatalogProduct) -> Nothing? {
    override fun invoke(p: CatalogProduct): Nothing? = null
}
