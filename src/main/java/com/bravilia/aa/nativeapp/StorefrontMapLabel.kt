/*
 * Pairs a map cell with its label text, bounds, font sizes and a priority value.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.geometry.Rect

internal data class StorefrontMapLabel(
    val cell: StorefrontMapCell,
    val bounds: Rect,
    val text: String,
    val font: Float,
    val nameFont: Float?,
    val meta: String?,
    val priority: Float,
)
