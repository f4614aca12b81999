package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope

/**
 * Only IOException becomes null. Other decode failures propagate to the caller.
 */
private class GalleryImageBitmapLoader(
    val file: File?,
    val thumbnail: Boolean,
) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend operator fun invoke(scope: CoroutineScope): ImageBitmap? =
        // Thumbnails decode at 320 px, full images at 1600 px; a missing or unreadable file gives null.
        file?.let {
            try { decodePhotoBitmap(file, if (thumbnail) 320 else 1600).asImageBitmap() } catch (_: IOException) { null }
        }
}
