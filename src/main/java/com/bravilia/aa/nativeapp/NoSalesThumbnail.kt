/*
 * Loads a draft's photo file and decodes it at 144 pixels into an ImageBitmap. Returns null when
 * there is no file or an IOException occurs.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.IOException

private suspend fun loadNoSalesThumbnail(
    model: SessionViewModel,
    draft: NoSalesDraft,
): ImageBitmap? {
    return try {
        val file = model.loadFlutterNoSalesPhoto(draft) ?: return null
        decodePhotoBitmap(file, NoSalesThumbnailDimensionPx).asImageBitmap()
    } catch (_: IOException) {
        null
    }
}

private const val NoSalesThumbnailDimensionPx = 144
