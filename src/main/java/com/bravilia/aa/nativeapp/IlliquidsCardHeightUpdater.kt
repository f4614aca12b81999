/*
 * Converts a measured size from pixels to dp and stores its height in shared state, so a size
 * callback can report a card's height.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

private class IlliquidsCardHeightUpdater(
    private val density: Density,
    private val cardHeight: MutableState<Dp>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // Only the height is kept, and the density does the pixel-to-dp conversion.
        val illiquidsCardHeightValue = with(density) { size.height.toDp() }
        cardHeight.value = illiquidsCardHeightValue
    }
}
