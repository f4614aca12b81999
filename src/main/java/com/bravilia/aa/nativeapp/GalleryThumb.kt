/*
 * Wraps an optional bitmap for one gallery thumbnail.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap

internal data class GalleryThumb(val bitmap: ImageBitmap?)
