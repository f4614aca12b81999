/*
 * Renders the storefront item at a list index as a card. It passes along the colors and the
 * optional `printPrice` callback, which may be null.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class StorefrontItemContent(
    private val entries: List<StorefrontItem>,
    private val colors: StorefrontColors,
    private val printPrice: ((StorefrontItem) -> Unit)?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = entries[index]
        StorefrontItemCard(entry, colors, printPrice)
    }
}
