/*
 * Pairs a photo file with its decoded image bitmap.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

class CulinaryMarkedPhoto(val file: File, val bitmap: ImageBitmap)
