/*
 * Decodes an optional photo file into a Compose preview bitmap, or returns null.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File
import java.io.IOException

internal fun loadPreviewBitmap(file: File?, previewEdge: Int): ImageBitmap? =
    try {
        file?.let { decodePhotoBitmap(it, previewEdge).asImageBitmap() }
    } catch (_: IOException) {
        null
    }
