/*
 * Composable content that draws one store card and, when it is clicked, asks the session model to
 * open that store by its code, with the assigned flag passed through to the card unchanged.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable

internal class StorefrontStoreContent(
    private val store: StorefrontStore,
    private val assigned: Boolean,
    private val colors: StorefrontColors,
    private val model: SessionViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        StorefrontStoreCard(
            store = store,
            assigned = assigned,
            colors = colors,
            onClick = { model.openStorefrontStore(store.code) },
        )
    }
}
