/*
 * Builds two product detail sections: helpers wrap reads and writes of Compose state, and a
 * semantics extension turns a long click into a pin flag. IdentitySection feeds the product,
 * expand state and store details into CatalogIdentityCard, then draws optional store fields.
 * StockChartSection passes variants and store context to the stock chart.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onLongClick

private fun readText(state: MutableState<String>): String = state.value
/**
 * Writing a MutableState value triggers recomposition of readers, which is how setExpanded makes
 * the card show or hide metadata.
 */
private fun updateText(state: MutableState<String>, value: String) { state.value = value }

private fun isPinned(state: MutableState<Boolean>): Boolean = state.value
private fun setPinned(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// A long click on the labelled element marks it as pinned.
private fun SemanticsPropertyReceiver.applyLongClick(
  label: String,
  isPinned: MutableState<Boolean>,
) {
  onLongClick(label) {
    isPinned.value = true
    // Returning true reports the long click as handled.
    true
  }
}

@Composable
private fun IdentitySection(
  product: CatalogProduct,
  palette: TaskPalette,
  externalSearchTemplate: String,
  photoSide: Float,
  isPhone: Boolean,
  isExpandedState: MutableState<Boolean>,
  stockActualizationState: StockActualizationState,
  details: CatalogStoreDetails?,
  storeRefreshToken: MutableState<String>,
  storeFields: (@Composable () -> Unit)?,
) {
  // When details is null the card gets an empty field list. A pressed name, barcode or SKU goes
  // into storeRefreshToken.
  CatalogIdentityCard(
    product = product,
    palette = palette,
    lookupLabel = externalSearchTemplate,
    nameScale = photoSide,
    showMetadata = isExpanded(isExpandedState),
    reportToggle = if (isPhone) {
      { setExpanded(isExpandedState, !isExpanded(isExpandedState)) }
    } else {
      // Off phone no toggle is passed, so this section never flips isExpandedState and
      // showMetadata keeps the caller's value.
      null
    },
    regularTitle = isPhone,
    reportStock = stockActualizationState,
    reportFields = details?.fields ?: emptyList(),
    pickLookup = { value ->
      updateText(storeRefreshToken, value)
    },
  )
  // Emitted after the card, so these fields follow it in the caller's layout.
  storeFields?.invoke()
}

@Composable
private fun StockChartSection(
  variants: List<CatalogStoreField>,
  details: CatalogStoreContext,
  palette: TaskPalette,
) {
  // The unit comes from details.assigned, and palette.dark selects the chart's dark styling.
  TaskProductStockChart(
    variants = variants,
    productUom = details.assigned,
    productIndicator = details.indicator,
    isDark = palette.dark,
  )
}
