/*
 * Decodes a photo file into a Compose preview bitmap, and an IOException while reading gives null
 * instead of an error.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.IOException

internal suspend fun loadNotePhotoPreview(file: File): NotePhotoPreview? =
    try {
        val bitmap = decodePhotoBitmap(file, 900)
        NotePhotoPreview(
            file = file,
            bitmap = bitmap.asImageBitmap(),
        )
    } catch (_: IOException) {
        null
    }
