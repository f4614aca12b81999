/*
 * Renders the screen for building a storefront scan: a search header, a count line, one status or
 * action area, and a list of the scanned items. The content is derived on each recomposition from
 * the StorefrontScanDraft passed in, plus a locally saved search query. Every action (closing,
 * saving, capturing, detecting, adding or removing a face) goes to SessionViewModel, which is
 * expected to return an updated draft for the next composition.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun StorefrontScanScreen(
    title: String,
    scan: StorefrontScanDraft,
    insets: PaddingValues,
    colors: StorefrontColors,
    model: SessionViewModel,
    printPrice: ((StorefrontItem) -> Unit)?
) {
    // rememberSaveable keeps the typed query across configuration changes; only the trimmed form
    // is used for matching.
    var query by rememberSaveable { mutableStateOf("") }
    val trimmedQuery = query.trim()
    // Total faces over all scanned items, not only the visible ones; items with 3 and 1 faces give
    // 4.
    val faces = scan.items.sumOf { it.faces }
    // The name matches ignoring case, but article and barcode match case-sensitively. An empty
    // trimmed query is contained in every string, so all items stay visible.
    val visibleItems = scan.items.filter { item ->
        item.name.contains(trimmedQuery, ignoreCase = true) ||
            item.article.contains(trimmedQuery) ||
            item.barcode.contains(trimmedQuery)
    }
    // Remembered per model so the back handler and both header buttons get the same lambda across
    // recompositions. It calls closeStorefrontScan with no argument, unlike the save action.
    val close = remember(model) { { model.closeStorefrontScan() } }

    // The system back gesture closes the scan the same way as the header's back and home buttons.
    BackHandler(onBack = close)
    Column(
        modifier = Modifier.fillMaxSize().background(colors.background).padding(insets)
    ) {
        Box(modifier = Modifier.padding(horizontal = 12.dp)) {
            NoSalesReportHeader(
                title = title,
                symbol = '\uf61c',
                count = stringResource(R.string.storefront_new_scan),
                back = close,
                home = close,
                search = {
                    StorefrontSearch(
                        query = query,
                        placeholder = R.string.storefront_item_search,
                        colors = colors,
                        modifier = Modifier,
                        onQueryChange = { query = it }
                    )
                },
                extraAction = {
                    TextButton(
                        onClick = { model.closeStorefrontScan(true) },
                        enabled = scan.items.isNotEmpty()
                    ) {
                        // The save action calls closeStorefrontScan(true) and is enabled only
                        // while the draft holds at least one item.
                        Text(stringResource(R.string.storefront_save_scan))
                    }
                }
            )
        }
        // Shows the item count and the face total from above, both unfiltered by the search query.
        Text(
            text = stringResource(R.string.storefront_version_metrics, scan.items.size, faces),
            color = colors.secondary,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
        )
        // Branches are checked in order, so loading hides denied, capture and pending states, and
        // the scan button shows only when none of them apply.
        when {
            // Weights split the column's leftover height with the list below: 0.45 against the
            // list's 1 gives this box about 31 percent.
            scan.loading -> Box(
                modifier = Modifier.fillMaxWidth().weight(0.45f),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
            scan.denied -> Box(
                modifier = Modifier.fillMaxWidth().weight(0.45f),
                contentAlignment = Alignment.Center
            ) {
                Text(stringResource(R.string.access_denied), color = colors.secondary)
            }
            // The scanner takes weight 0.52, about 34 percent of the leftover height next to the
            // list's 1. Detection results go to detectStorefrontBarcode.
            scan.capture != null -> BarcodeScannerScreen(
                state = scan.capture,
                forShipment = false,
                insets = PaddingValues(0.dp),
                onClose = model::closeStorefrontCapture,
                onDetect = model::detectStorefrontBarcode,
                onRetry = model::startStorefrontCapture,
                modifier = Modifier.weight(0.52f),
                showLegendHelp = false,
                itemMode = true
            )
            // A detected but not yet confirmed product. This branch has no weight, so it takes
            // only its natural height.
            scan.pending != null -> Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                StorefrontItemCard(
                    item = scan.pending,
                    colors = colors,
                    printPrice = printPrice,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Confirming hands the pending product to addStorefrontScannedProduct;
                    // scanning again restarts capture instead.
                    ArtLegendTarget(ArtLegendTip.ConfirmScan, modifier = Modifier.weight(1f)) {
                        Button(
                            onClick = model::addStorefrontScannedProduct,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(stringResource(R.string.storefront_add_product))
                        }
                    }
                    TextButton(onClick = model::startStorefrontCapture) {
                        Text(stringResource(R.string.storefront_scan_again))
                    }
                }
            }
            else -> ArtLegendTarget(
                ArtLegendTip.Scan,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Button(
                    onClick = model::startStorefrontCapture,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.storefront_scan_product))
                }
            }
        }
        when {
            // The empty text tells apart a draft with no items from a query that filters every
            // item out.
            visibleItems.isEmpty() -> Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    stringResource(
                        if (scan.items.isEmpty()) {
                            R.string.storefront_scan_empty
                        } else {
                            R.string.storefront_no_matches
                        }
                    ),
                    color = colors.secondary
                )
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Keys join article and face index, so an item with 3 faces yields keys "A/0",
                // "A/1" and "A/2". Lazy lists need unique keys, so this relies on each article
                // appearing once among the visible items.
                visibleItems.forEach { item ->
                    // One card per scanned face of the item
                    items(item.faces.toInt(), key = { "${item.article}/$it" }) {
                        // Each card is given a copy with faces set to 1, so it shows a single
                        // face.
                        StorefrontItemCard(
                            item = item.copy(faces = 1),
                            colors = colors,
                            printPrice = printPrice
                        ) {
                            // Removal goes through the article, so any card of an item calls
                            // removeStorefrontScannedFace with the same argument.
                            TextButton(onClick = { model.removeStorefrontScannedFace(item.article) }) {
                                Text(stringResource(R.string.storefront_clear_all))
                            }
                        }
                    }
                }
            }
        }
    }
}
