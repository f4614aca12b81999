/*
 * Gallery image state: a decoded bitmap, a loading flag and the source file, each of which may be
 * absent.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

internal data class GalleryRenderedImage(
  val bitmap: ImageBitmap? = null,
  val loading: Boolean = false,
  val file: File? = null,
)
