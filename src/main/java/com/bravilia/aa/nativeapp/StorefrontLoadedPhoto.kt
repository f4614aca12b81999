/*
 * Holds a photo's file and decoded bitmap; a default instance reports loading.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

internal data class StorefrontLoadedPhoto(
    val file: File? = null,
    val bitmap: ImageBitmap? = null,
    val loading: Boolean = true
)
