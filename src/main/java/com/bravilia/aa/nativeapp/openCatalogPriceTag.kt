/*
 * Builds a product price tag from the session's store directory, or a failure result on a database
 * error, and passes it on together with the loading state.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

internal suspend fun SessionViewModel.openCatalogPriceTag(active: SessionScreen.Search, product: CatalogProduct, loading: StorefrontPriceTag.Loading) {
    // A null value keeps every store; otherwise only stores with a matching code remain.
    val restrictedStore = active.catalogAccess.restrictedStore
    val tag = try {
        StorefrontPriceTag.Format(
            product,
            stores.directory(active.home.session).filter { restrictedStore == null || it.code == restrictedStore }
        )
    } catch (_: SQLiteException) {
        StorefrontPriceTag.Result(R.string.storefront_price_tag_failed)
    }
    updateStorefrontPriceTag(loading, tag)
}
