package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

// One row per facet option; checking a row adds the option to the selection, unchecking removes it.
internal fun LazyListScope.catalogFacetItems(
    options: List<String>,
    dark: Boolean,
    card: Color,
    ink: Color,
    muted: Color,
    selectedState: MutableState<Set<String>>,
) {
    // Each write replaces the whole set instead of mutating it, so readers of selectedState
    // recompose; re-adding a selected option changes nothing.
    var selected by selectedState
    items(options) { option ->
        CatalogFacetRow(option, option in selected, dark, card, ink, muted) { checked ->
            selected = if (checked) selected + option else selected - option
        }
    }
}
