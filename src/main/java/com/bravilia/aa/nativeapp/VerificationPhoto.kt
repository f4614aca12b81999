package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

/**
 * Pairs a photo file with its thumbnail bitmap, and either one may be null.
 */
internal data class VerificationPhoto(
    val file: File?,
    val thumbnail: ImageBitmap?
)
