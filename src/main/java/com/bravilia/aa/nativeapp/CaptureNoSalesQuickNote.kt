/*
 * Captures the catalog card from the layer and sends it straight to the model as a quick no-sales
 * note for the row.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import kotlinx.coroutines.CoroutineScope

internal class CaptureNoSalesQuickNote(
    private val model: SessionViewModel,
    private val row: NoSalesWireRow,
    private val layer: GraphicsLayer,
    private val density: Float,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The capture finishes before sending, because its output is the note's payload.
        val output = captureCatalogCard(layer, density, model)
        model.sendNoSalesQuickNote(row, output)
    }
}
