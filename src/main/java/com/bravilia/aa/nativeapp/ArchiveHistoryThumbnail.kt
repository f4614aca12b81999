package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Starts as loading with no bitmap.
 */
internal data class ArchiveHistoryThumbnail(
    val bitmap: ImageBitmap? = null,
    val loading: Boolean = true,
)
