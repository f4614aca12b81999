package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

/**
 * Describes one verification option by its value, glyph and color, with Int title and description.
 */
internal data class VerificationChoice(
    val value: Int,
    val title: Int,
    val glyph: Char,
    val color: Color,
    val description: Int,
    val alternateSheetColor: Color? = null
)
