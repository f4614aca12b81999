package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope

/** Decodes one archive thumbnail file, or yields null when it cannot be read. */
internal class ArchiveHistoryPhotoThumbnailBitmap(
    private val file: File,
) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? =
        try {
            // Only IOException becomes null; any other exception from decoding still propagates to
            // the caller.
            decodePhotoBitmap(file, 320).asImageBitmap()
        } catch (e: IOException) {
            null
        }
}
