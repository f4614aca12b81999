/*
 * Decodes a photo file with a preview edge of 720 into a Compose bitmap, returning null if reading
 * throws IOException.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File
import java.io.IOException

internal fun loadVerificationPhotoBitmap(file: File): ImageBitmap? =
    try {
        decodePhotoBitmap(file, previewEdge = 720).asImageBitmap()
    } catch (_: IOException) {
        null
    }
