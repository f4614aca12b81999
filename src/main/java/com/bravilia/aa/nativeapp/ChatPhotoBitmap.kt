/*
 * Runs the suspend loader, decodes its file at previewEdge into a Compose ImageBitmap, and returns
 * null when no file comes back or an IOException is thrown.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.IOException

internal suspend fun loadChatPhotoBitmap(
    load: suspend () -> File?,
    previewEdge: Int
): ImageBitmap? = try {
    load()?.let { decodePhotoBitmap(it, previewEdge) }?.asImageBitmap()
} catch (e: IOException) {
    null
}
