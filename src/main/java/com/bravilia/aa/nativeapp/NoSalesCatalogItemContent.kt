/*
 * Renders the catalog item at a given index as a full-width clickable card. The card is
 * highlighted with the primary container color when its id equals the route's originating product,
 * and that selected flag is also passed into its semantics.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics

/**
 * Implements the composable (LazyItemScope, Int) function type, so it can serve as item content;
 * scope is unused.
 */
class NoSalesCatalogItemContent(
    private val items: List<CatalogProduct>,
    private val route: NoSalesCatalogRoute,
    private val select: (CatalogProduct) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the item count must equal items.size.
        val product = items[index]
        val selected = product.id == route.originatingProduct
        val cardColors =
            if (selected) {
                CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                )
            } else {
                CardDefaults.cardColors()
            }

        // The click action and semantics are remembered with their inputs as keys, so they are
        // rebuilt only when select, product or selected change.
        Card(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(select, product) { ProductSelectAction(select = select, product = product) })
                    .semantics(properties = remember(selected) { SelectedStateSemantics(selected) }),
            colors = cardColors,
        ) { ProductCardContent(product = product) }
    }
}
