/*
 * Renders one search-result row. It casts the list entry to a catalog product and wires each row
 * action so that the keyboard is dismissed first. The action then either calls the session model
 * or writes the product id into state that the caller owns.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer

@Composable
private fun LazyItemScope.ProductSearchItemContent(
    items: List<Any?>,
    index: Int,
    dismissKeyboard: () -> Unit,
    model: SessionViewModel,
    screen: SessionScreen.Search,
    palette: TaskPalette,
    menuProduct: MutableState<Pair<String, GraphicsLayer>?>,
    pricedProduct: MutableState<String?>,
) {
    // Throws ClassCastException if the entry is not a CatalogProduct, so every index routed here
    // must hold a product.
    val product = items[index] as CatalogProduct
    // When openGroup is true, the product's search subgroup opens; when it is false, the product
    // itself is shown.
    val navigate: (Boolean) -> Unit = { openGroup ->
        dismissKeyboard()
        if (openGroup) model.openSearchSubgroup(product) else model.showProduct(product)
    }
    // This is null when catalogCards has no entry for the product's id.
    val order = screen.catalogCards[product.id]
    CatalogSearchRow(
        product = product,
        order = order,
        profileStore = screen.home.session.profile.storeCode,
        catalogStore = screen.catalogStore,
        clustered = screen.clusteringOrigin != null,
        palette = palette,
        onClick = navigate,
        onMenu = { card -> dismissKeyboard(); menuProduct.value = product.id to card },
        onInventory = { dismissKeyboard(); pricedProduct.value = product.id },
        criterionSubscribed = screen.subgroupSearch,
        onSubscribeCriterion = { dismissKeyboard(); model.openSearchSubgroup(product) },
    )
}
