/*
 * Pairs a photo file with its decoded Compose bitmap.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.asImageBitmap

import java.io.File
import java.io.IOException

internal fun decodeCulinaryViewerImage(file: File): CulinaryViewerImage = CulinaryViewerImage(
    file,
    try {
        decodePhotoBitmap(file).asImageBitmap()
    } catch (e: IOException) {
        // A read failure leaves the image null instead of throwing.
        null
    }
)
