package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap

/** Parsed document plus its decoded background image. */
internal data class StorefrontMapContent(
    val document: StorefrontMapDocument?,
    val image: ImageBitmap? = null,
)
