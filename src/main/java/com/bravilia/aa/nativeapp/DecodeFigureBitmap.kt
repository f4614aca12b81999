/*
 * Decodes a figure image from the app's assets into a Compose bitmap, downsampled by the caller's
 * sample factor.
 */
package com.bravilia.aa.nativeapp

import android.content.res.AssetManager
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.IOException

/**
 * The sample value becomes inSampleSize, so 4 decodes at about a quarter of each dimension.
 */
internal fun decodeFigureBitmap(assets: AssetManager, figure: UpdateFigure, sample: Int): ImageBitmap? =
    BitmapFactory.Options().apply { inSampleSize = sample }.let { options ->
        try {
            // The use block closes the stream even if decoding throws.
            assets.open("culinary_shipment/${figure.file}").use { stream ->
                BitmapFactory.decodeStream(stream, null, options)?.asImageBitmap()
            }
        } catch (_: IOException) {
            // A missing or unreadable asset gives null, the same result as an undecodable stream.
            null
        }
    }
