package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

/**
 * The icon is one character rather than an image, paired with its tint.
 */
private data class CatalogFilterIcon(val symbol: Char, val tint: Color)
