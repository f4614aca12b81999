package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

/**
 * Settings, kitchen and userCounts default to null, so a tile may set only title, glyph, colours
 * and open.
 */
internal data class HomeTile(
    val title: Int,
    val glyph: Char,
    val start: Color,
    val end: Color,
    val open: () -> Unit,
    val settings: (() -> Unit)? = null,
    val kitchen: KitchenHomeState? = null,
    val userCounts: Pair<Int, Int>? = null,
)
