package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

/**
 * onTitleLongClick, kitchenBadge and managedUserActivity default to null, so a tile may set only
 * title, glyph, colours and onClick.
 */
internal data class HomeTile(
    val titleRes: Int,
    val iconGlyph: Char,
    val lightBackground: Color,
    val darkBackground: Color,
    val onClick: () -> Unit,
    val onTitleLongClick: (() -> Unit)? = null,
    val kitchenBadge: KitchenHomeState? = null,
    val managedUserActivity: Pair<Int?, Int?>? = null,
)
