/*
 * Shows the product detail screen for one no-sales row, along with its inspection sections and the
 * store context for the report. A placeholder product built from the row appears first.
 * produceState then swaps in the view model's inspection product once it is available. Details
 * come from a flow that is keyed by session and row, and they also supply the expected price for
 * the row's store.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

// Product detail view for a no-sales row. Until the view model resolves the product, a placeholder
// built from the row's id, name and barcode is shown.
@Composable
private fun NoSalesInspectionProduct(
    sales: SessionScreen.NoSales,
    row: NoSalesWireRow,
    insets: PaddingValues,
    model: SessionViewModel
) {
    val home = sales.home
    // remember(row) rebuilds the placeholder only when the row changes.
    val scanned = remember(row) {
        CatalogProduct.fromRow(
            "",
            mapOf(
                "id" to row.productId,
                // A blank name falls back to the product id
                "name" to (row.productName?.takeIf { it.isNotBlank() } ?: "").ifBlank { row.productId },
                "barcode" to row.barcode
            )
        )
    }
    // This restarts whenever the session or row changes; if inspectionProduct returns null, the
    // placeholder stays.
    val productState = produceState(scanned, home.session, row) {
        value = model.inspectionProduct(row) ?: scanned
    }
    // key gives a fresh remember, and with it a new details flow, per session and row id; the
    // value is null until the first emission.
    val details = key(home.session, row.id) {
        remember {
            model.catalogProductDetails(scanned)
        }.collectAsStateWithLifecycle(initialValue = null)
    }
    val activeProducts = sales.activeProducts
    // Stock is null when activeProducts is null or has no entry for this product.
    val stock = activeProducts?.get(row.productId)
    val stockCapacity = stock?.stock
    // The price is null unless the details are loaded, list the Price field, and contain an entry
    // for the row's store; the first matching entry wins.
    val expectedPrice = details.value
        ?.takeIf { CatalogStoreField.Price in it.fields }
        ?.stores
        ?.firstOrNull { it.store == row.storeCode }
        ?.price
    CatalogProductDetail(
        product = productState.value,
        details = details.value,
        activeProduct = null,
        storeContext = CatalogStoreContext(
            assigned = home.session.profile.storeCode,
            report = row.storeCode
        ),
        insets,
        onSave = model::closeNoSales,
        onClose = model::leaveNoSales,
        model = model,
        null,
        null,
        nutritionSections = {
            NoSalesInspectionSections(
                sales = sales,
                row = row,
                capacity = stockCapacity,
                expectedPrice = expectedPrice,
                model = model,
                productState = productState
            )
        },
        header = {
            sales.message?.let { message ->
                Text(stringResource(message))
            }
        },
        closeEnabled = true
    )
}
