/*
 * Key extractor that returns a no-sales archive store's code.
 */
package com.bravilia.aa.nativeapp

private object StoreCodeGetter : (NoSalesArchiveStore) -> String {
    override fun invoke(store: NoSalesArchiveStore): String = store.code
}
