/*
 * Turns the catalog card captured from the given layer and density into an opened no-sales note
 * for one row.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import kotlinx.coroutines.CoroutineScope

internal class CaptureNoSalesNote(
    private val model: SessionViewModel,
    private val row: NoSalesWireRow,
    private val layer: GraphicsLayer,
    private val density: Float,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The capture must finish before the note opens, since its output is what the note
        // receives.
        val output = captureCatalogCard(layer, density, model)
        model.openNoSalesNote(row, output)
    }
}
