/*
 * Pairs a photo file with a Compose ImageBitmap, visible only inside this module.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

internal data class NotePhotoPreview(
    val file: File,
    val bitmap: ImageBitmap
)
