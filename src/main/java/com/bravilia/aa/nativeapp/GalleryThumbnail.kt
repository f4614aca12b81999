package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap

private data class GalleryThumbnail(val bitmap: ImageBitmap?)
