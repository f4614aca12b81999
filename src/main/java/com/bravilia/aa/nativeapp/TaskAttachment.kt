/*
 * Pairs a file with its already decoded image bitmap for one attachment.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

internal data class TaskAttachment(
    val file: File,
    val image: ImageBitmap,
)
