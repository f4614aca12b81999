/*
 * Converts a measured layout size from pixels to Dp with the given density and writes its height
 * into shared card-height state.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

private class CardHeightUpdater(
    private val density: Density,
    private val cardHeight: MutableState<Dp>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // Width is dropped; at density 2, a 300 px height stores 150.dp.
        with(density) { cardHeight.value = size.height.toDp() }
    }
}
