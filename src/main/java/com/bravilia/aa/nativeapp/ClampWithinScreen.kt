/*
 * Builds an offset mapper that applies withinScreen with fixed horizontal and vertical bounds.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.geometry.Offset

internal fun clampWithinScreen(
    horizontal: Float,
    vertical: Float
): (Offset) -> Offset = { offset ->
    withinScreen(horizontal, vertical, offset)
}
