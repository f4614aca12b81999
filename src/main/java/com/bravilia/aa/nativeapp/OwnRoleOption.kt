/*
 * Describes one selectable role choice with its key, texts, glyph and colors.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

internal data class OwnRoleOption(
    val key: String,
    val title: String,
    val detail: String,
    val glyph: Char,
    val colors: List<Color>,
)
