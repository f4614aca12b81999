package com.bravilia.aa.nativeapp

import java.io.IOException

private suspend fun SessionViewModel.loadStorefrontPriceTag(
    active: SessionScreen.Storefronts,
    session: Session,
    item: StorefrontItem,
    startingState: StorefrontPriceTag.Loading,
) {
    // A failed refresh or lookup is reported as a missing product.
    val product = try {
        // Offline, the refresh is skipped and the lookup uses only what the catalog already holds.
        if (active.offline.not()) {
            catalog.refresh(session, manual = false)
        }
        catalog.activeProduct(session, item.article)
    } catch (_: AuthException) {
        null
    } catch (_: IOException) {
        null
    }
    if (product == null) {
        updateStorefrontPriceTag(
            startingState,
            StorefrontPriceTag.Result(
                resourceId = R.string.storefront_price_tag_missing,
                argument = item.name,
            )
        )
        // Without a product there is nothing to format, so the store directory is not read.
        return
    }
    val stores = this.stores.directory(session)
    updateStorefrontPriceTag(startingState, StorefrontPriceTag.Format(product, stores))
}
