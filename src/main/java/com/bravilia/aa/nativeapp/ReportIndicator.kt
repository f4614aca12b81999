/*
 * Icon character, color, integer label and optional count for one indicator.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

internal data class ReportIndicator(
    val icon: Char,
    val color: Color,
    val label: Int,
    val count: Long? = null,
)
