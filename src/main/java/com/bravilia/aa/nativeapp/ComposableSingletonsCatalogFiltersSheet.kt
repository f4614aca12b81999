/*
 * Supplies one reusable lazy-list item lambda that draws an empty spacer 24 dp tall.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCatalogFiltersSheet {
    /**
     * Built once when the object initializes, so every caller shares this same lambda instance.
     */
    val catalogFiltersSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
}
