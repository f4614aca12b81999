/*
 * File-private holder for a decoded bitmap that may be null.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap

private data class DecodedArchivePhoto(
    val bitmap: ImageBitmap?,
)
