/*
 * Boolean callback that sets the in-stock-only flag on the shared draft filters.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState

internal class CatalogFilterToggle(
    private val draft: MutableState<CatalogFilters>,
) : (Boolean) -> Unit {
    override fun invoke(inStockOnly: Boolean) {
        // Assigning a new value lets Compose observe the change.
        draft.value = draft.value.copy(onlyInStock = inStockOnly)
    }
}
