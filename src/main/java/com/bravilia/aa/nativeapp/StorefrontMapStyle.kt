/*
 * Pairs the fill and edge colours used to draw one map shape.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

internal data class StorefrontMapStyle(val fill: Color, val edge: Color)
