/*
 * Stores typed upper-bound text as one field's entry in the shared range-draft map.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState

internal class CatalogRangeUpperUpdate(
    private val field: CatalogRangeField,
    private val draft: CatalogRangeDraft,
    private val bounds: MutableState<Map<CatalogRangeField, CatalogRangeDraft>>,
) : (String) -> Unit {
    /**
     * The lower bound comes from the draft captured at construction, not from the map's current
     * entry.
     */
    override fun invoke(text: String) {
        // Entered text is capped at 32 characters.
        bounds.value = bounds.value + (field to draft.copy(to = text.take(32)))
    }
}
