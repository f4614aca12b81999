/*
 * Click callback that records its facet as the one being chosen in shared state.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState

internal class FacetChooser(
    private val facet: CatalogFacet,
    private val choosing: MutableState<CatalogFacet?>,
) : () -> Unit {
    override fun invoke() {
        choosing.value = facet
    }
}
