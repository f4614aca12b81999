/*
 * Lists the filterable range fields, each with a string resource label and the CatalogStoreField
 * it maps to.
 */
package com.bravilia.aa.nativeapp

enum class CatalogRangeField(
    val label: Int,
    val permission: CatalogStoreField,
) {
    Price(R.string.catalog_filter_price, CatalogStoreField.Price),
    /**
     * Uses the sort label string, and CatalogRangeDraft parses it as a whole number.
     */
    Stock(R.string.catalog_sort_stock, CatalogStoreField.Stock),
    Markup(R.string.catalog_filter_markup, CatalogStoreField.Markup),
    Ssr(R.string.catalog_sort_ssr, CatalogStoreField.Ssr),
}
