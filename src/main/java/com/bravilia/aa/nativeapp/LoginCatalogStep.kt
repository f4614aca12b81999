package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

/** Login-time catalog export stages, each with the string resource of its label. */
enum class LoginCatalogStep(@StringRes val label: Int) {
    /**
     * Declaration order sets ordinal and compareTo, so reordering these entries changes any
     * ordering by stage.
     */
    Products(R.string.login_sync_products),
    Stores(R.string.login_sync_stores),
    Stock(R.string.login_sync_stock),
    Sales(R.string.login_sync_sales),
    NoSales(R.string.login_sync_no_sales),
    Storefronts(R.string.login_sync_storefronts),
}
