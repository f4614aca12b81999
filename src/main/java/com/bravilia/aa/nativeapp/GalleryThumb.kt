package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap

private data class GalleryThumb(val bitmap: ImageBitmap?)
