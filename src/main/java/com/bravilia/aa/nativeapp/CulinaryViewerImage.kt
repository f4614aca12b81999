/*
 * Pairs an image file with its bitmap, which may be null.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

internal data class CulinaryViewerImage(
    val file: File,
    val bitmap: ImageBitmap?,
)
