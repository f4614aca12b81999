package com.bravilia.aa.nativeapp

import androidx.compose.ui.geometry.Rect

/** Background photo placed in the map's coordinate space. */
data class StorefrontMapBackground(
    val assetName: String,
    val rect: Rect,
)
