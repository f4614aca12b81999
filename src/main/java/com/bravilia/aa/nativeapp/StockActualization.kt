/*
 * Resolves which catalog store fields to show, from explicit keys or from visibility flags.
 */
package com.bravilia.aa.nativeapp

fun StockActualizationAccess.visibleCatalogFields(): List<CatalogStoreField> {
    // A non-null catalogFields string wins, and the flags are then ignored.
    val raw = catalogFields?.split(',') ?: buildList {
        addAll(listOf("stock", "stock_days"))
        if (priceVisible) add("sale_price")
        if (receiptVisible) add("last_receipt_date")
        if (ssrVisible) add("ssr")
        if (statusVisible) add("status")
    }
    return CatalogStoreField.fromKeys(raw)
}
