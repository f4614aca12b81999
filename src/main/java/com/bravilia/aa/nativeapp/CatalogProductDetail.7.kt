/*
 * Holds two plain helpers and six composable forwarders, with no state of their own. One helper
 * writes a string into a MutableState and the other reads the current lambda out of a State. Each
 * composable forwards its parameters, positionally and unchanged, to a single catalog or report
 * composable and returns its result.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Small state helpers and restart wrappers that re-invoke the composables of the
// catalog product detail screen with their current arguments.
private fun catalogProductDetailSetText(text: MutableState<String>, value: String) {
        // Writing the value notifies Compose, so composables that read this state recompose with
        // the new text.
        text.value = value
    }

/**
 * Reading value at call time returns the lambda currently held, not one captured earlier, so a
 * replaced callback takes effect on the next read.
 */
private fun catalogLookupPressValue(onInternetPress: State<(String) -> Unit>): (String) -> Unit = onInternetPress.value

/**
 * Arguments pass by position, so this order must track the parameter order of CatalogIdentityCard
 * whenever that signature changes.
 */
@Composable
private fun catalogIdentityCardRestart(product: CatalogProduct, palette: TaskPalette, geometrySize: String, density: Float, isEditing: Boolean, onToggleEdit: () -> Unit, hasProductImage: Boolean, stockState: StockActualizationState, catalogContext: List<CatalogStoreField>, onBarcodeGeometrySize: (String) -> Unit) = CatalogIdentityCard(product, palette, geometrySize, density, isEditing, onToggleEdit, hasProductImage, stockState, catalogContext, onBarcodeGeometrySize)

@Composable
private fun catalogIdentityFieldRestart(icon: Char, iconColor: Color, label: String, textColor: Color, emphasized: Boolean, modifier: Modifier, maxLines: Int) = CatalogIdentityField(icon, iconColor, label, textColor, emphasized, modifier, maxLines)

@Composable
private fun catalogInternetLookupRestart(query: String, palette: TaskPalette, onOpenUrl: () -> Unit, scanLabel: String) = CatalogInternetLookup(query, palette, onOpenUrl, scanLabel)

/**
 * The same positional coupling holds here across fourteen parameters, including the session view
 * model and every callback.
 */
@Composable
private fun catalogProductDetailRestart(product: CatalogProduct, displayStocks: CatalogStoreDetails, dailySales: CatalogDailySales, catalogContext: CatalogStoreContext, contentPadding: PaddingValues, onBack: () -> Unit, onRefresh: () -> Unit, sessionViewModel: SessionViewModel, onOpenLookup: () -> Unit, onStoreFields: (String, String) -> Unit, onDailySales: (String, String) -> Unit, onPriceChange: (String, String) -> Unit, autoRefreshStock: Boolean, density: Float) = CatalogProductDetail(product, displayStocks, dailySales, catalogContext, contentPadding, onBack, onRefresh, sessionViewModel, onOpenLookup, onStoreFields, onDailySales, onPriceChange, autoRefreshStock, density)

@Composable
private fun reportStoreMetricsEarlyRestart(report: StockActualizationState, fields: List<CatalogStoreField>, palette: TaskPalette, density: Float) = ReportStoreMetrics(report, fields, palette, density)

/**
 * This body is identical to the one above; both pass the same four arguments to
 * ReportStoreMetrics.
 */
@Composable
private fun reportStoreMetricsRestart(report: StockActualizationState, fields: List<CatalogStoreField>, palette: TaskPalette, density: Float) = ReportStoreMetrics(report, fields, palette, density)
