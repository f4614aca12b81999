/*
 * Holds a list of Compose offsets together with a color and a line width.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

internal data class PhotoMark(val points: List<Offset>, val color: Color, val width: Float)
