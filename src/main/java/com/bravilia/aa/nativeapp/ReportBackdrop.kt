package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/** Снимок экрана вместе с его положением и размером. */
data class ReportBackdrop(
    val image: ImageBitmap,
    val origin: IntOffset,
    val size: IntSize
)
