/*
 * Renders one store row by index, wrapped in a legend target. When the store's code equals the
 * session profile's `storeCode`, the tip is `OwnStore` and `praise` is true. Otherwise the tip is
 * `StorePick` and `praise` is false.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class StorefrontStoreItemContent(
    private val payload: SessionScreen.Storefronts,
    private val payloads: List<StorefrontStore>,
    private val colors: StorefrontColors,
    private val model: SessionViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val storeCard = payloads[index]
        ArtLegendTarget(
            tip = if (storeCard.code == payload.analytics.home.session.profile.storeCode) {
                ArtLegendTip.OwnStore
            } else {
                ArtLegendTip.StorePick
            },
        ) {
            StorefrontStoreLegend(
                store = storeCard,
                praise = storeCard.code == payload.analytics.home.session.profile.storeCode,
                colors = colors,
                model = model,
            )
        }
    }
}
