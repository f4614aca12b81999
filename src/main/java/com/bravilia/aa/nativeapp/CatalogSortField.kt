/*
 * Lists the fields a catalog can be sorted by, each paired with a string resource ID for its
 * label.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

enum class CatalogSortField(@param:StringRes val label: Int) {
    Name(R.string.catalog_sort_name),
    Ssr(R.string.catalog_sort_ssr),
    Price(R.string.catalog_sort_price),
    Stock(R.string.catalog_sort_stock),
    StockDays(R.string.catalog_sort_stock_days),
    Markup(R.string.catalog_sort_markup),
    PriceDelta(R.string.catalog_sort_price_delta),
    Margin(R.string.catalog_sort_margin)
}
