/*
 * Shares the catalog card for one row when invoked, passing the context, name, the row's product
 * id, layer, density and model to shareCatalogCard.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import kotlinx.coroutines.CoroutineScope

internal class ShareCatalogCardAction(
    private val context: Context,
    private val name: String,
    private val row: NoSalesWireRow,
    private val layer: GraphicsLayer,
    private val density: Float,
    private val model: SessionViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The product id is the only part of the row that the share call receives.
        shareCatalogCard(context, name, row.productId, layer, density, model)
    }
}
