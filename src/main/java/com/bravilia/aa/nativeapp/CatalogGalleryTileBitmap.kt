/*
 * Decodes a file into a Compose image bitmap with a preview edge of 360.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.IOException

private class CatalogGalleryTileBitmap( private val file: File, ) {
        fun load(): ImageBitmap? =
            try {
                decodePhotoBitmap(file, previewEdge = 360).asImageBitmap()
            } catch (_: IOException) {
                // Only an IOException becomes null; any other decoding error still reaches the
                // caller.
                null
            }
    }
