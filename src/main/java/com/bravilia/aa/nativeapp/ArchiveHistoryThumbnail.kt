package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Starts as loading with no bitmap; private, so only this file uses it.
 */
private data class ArchiveHistoryThumbnail(
    val bitmap: ImageBitmap? = null,
    val loading: Boolean = true,
)
