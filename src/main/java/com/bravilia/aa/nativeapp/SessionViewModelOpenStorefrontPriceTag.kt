/*
 * Shows a Loading price tag straight away, then loads the product in viewModelScope and replaces
 * the Loading state. The result is either a missing-product message with the item's name, or a
 * Format with the product and the store directory.
 */
package com.bravilia.aa.nativeapp

import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.launch

/** A storefront position's price-tag action: its product in the catalog, then the formats and the print stores. */
fun SessionViewModel.openStorefrontPriceTag(item: StorefrontItem) {
    // Any screen other than Storefronts makes this a no-op.
    val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
    val loading = StorefrontPriceTag.Loading()
    val shown = active.copy(priceTag = loading)
    mutableScreen.value = shown
    // The same Loading instance goes to the loader as startingState for both of its
    // updateStorefrontPriceTag calls.
    viewModelScope.launch { loadStorefrontPriceTag(shown, shown.analytics.home.session, item, loading) }
}

private suspend fun SessionViewModel.loadStorefrontPriceTag(
    active: SessionScreen.Storefronts,
    session: Session,
    item: StorefrontItem,
    startingState: StorefrontPriceTag.Loading,
) {
    // A failed refresh or lookup is reported as a missing product.
    val product = try {
        // Offline, the refresh is skipped and the lookup uses whatever the catalog already holds.
        if (active.offline.not()) {
            catalog.refresh(session, force = false)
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
                message = R.string.storefront_price_tag_missing,
                label = item.name,
            )
        )
        return
    }
    // The store directory is read only once a product was found.
    val stores = this.stores.directory(session)
    updateStorefrontPriceTag(startingState, StorefrontPriceTag.Format(product, stores))
}
