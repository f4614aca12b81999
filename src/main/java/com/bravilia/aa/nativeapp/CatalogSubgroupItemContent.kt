/*
 * Draws one row of a catalog subgroup list as a composable function object that a lazy list calls
 * with its item scope and an index. It looks up the item, works out the highlight state and a
 * rate-based accessibility label, and passes them with click, swipe, menu and price callbacks into
 * CatalogSearchRow inside CatalogSubgroupHighlight. Every callback dismisses the keyboard first,
 * then calls the view model or writes a MutableState holder handed in by the caller.
 * CatalogSubgroupRow wraps a single item in a one-element list and invokes it at index 0.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import java.util.Locale

/**
 * Implements the composable function type, so one instance can be passed as item content and
 * reused for every index of items.
 */
internal class CatalogSubgroupItemContent(
    private val items: List<CatalogSubgroupItem>,
    private val group: CatalogSubgroup,
    private val displayedStore: String?,
    private val assignedStore: String?,
    private val dismissKeyboard: () -> Unit,
    private val model: SessionViewModel,
    private val palette: TaskPalette,
    private val menuProduct: MutableState<Pair<String, GraphicsLayer>?>,
    private val pricedProduct: MutableState<String?>,
    private val subgroupSearch: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws.
        val item = items[index]
        // A row is highlighted when its product id equals the group's highlightedId.
        val highlighted = item.product.id == group.highlightedId
        val highlightState = stringResource(R.string.catalog_subgroup_highlighted)
        // The displayed store takes precedence over the assigned one. The value is null only when
        // both are null, and then the network-wide label is chosen.
        val rateStore = displayedStore ?: assignedStore
        val averageRate = item.displayRate(rateStore)
        // Example: a rate of 1.5 with a known store becomes "1.50" in the store string.
        // Locale.ROOT keeps the dot separator whatever the device locale is.
        val themeMarker = if (averageRate == null) {
            null
        } else if (rateStore == null) {
            stringResource(R.string.illiquids_network_ssr, "%.2f".format(Locale.ROOT, averageRate))
        } else {
            stringResource(R.string.illiquids_store_ssr, "%.2f".format(Locale.ROOT, averageRate))
        }
        // A highlighted row is announced as selected with a spoken state. When there is rate text,
        // it becomes the content description.
        val itemModifier = Modifier.semantics {
            if (highlighted) {
                selected = true
                stateDescription = highlightState
            }
            themeMarker?.let { contentDescription = it }
        }
        // The swipe fallback and the open callback both use this, so either path dismisses the
        // keyboard before selecting.
        val openProduct = {
            dismissKeyboard()
            model.selectCatalogSubgroupProduct(item.product)
        }
        CatalogSubgroupHighlight(highlighted) {
            CatalogSearchRow(
                row = item.product,
                data = item.card,
                assigned = assignedStore,
                selected = displayedStore,
                palette = palette,
                picking = false,
                swipe = { search ->
                    if (search) {
                        dismissKeyboard()
                        model.openSearchSubgroup(item.product)
                    } else {
                        openProduct()
                    }
                },
                menu = { layer ->
                    dismissKeyboard()
                    menuProduct.value = item.product.id to layer
                },
                prices = {
                    dismissKeyboard()
                    pricedProduct.value = item.product.id
                },
                modifier = itemModifier,
                subgroupSearch = subgroupSearch,
                open = openProduct,
            )
        }
    }
}

/** One row of the subgroup list: [item] drawn by CatalogSubgroupItemContent. */
@Composable
internal fun LazyItemScope.CatalogSubgroupRow(
    item: CatalogSubgroupItem,
    group: CatalogSubgroup,
    displayedStore: String?,
    assignedStore: String?,
    dismissKeyboard: () -> Unit,
    model: SessionViewModel,
    palette: TaskPalette,
    menuProduct: MutableState<Pair<String, GraphicsLayer>?>,
    pricedProduct: MutableState<String?>,
    subgroupSearch: Boolean,
) = CatalogSubgroupItemContent(listOf(item), group, displayedStore, assignedStore, dismissKeyboard, model, palette, menuProduct, pricedProduct, subgroupSearch)
    .invoke(this, 0)
