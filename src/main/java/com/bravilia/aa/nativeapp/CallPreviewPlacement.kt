package com.bravilia.aa.nativeapp

/**
 * The floating self tile's width and its spot inside the parent card.
 *
 * Negative [left] and [top] mean "not moved yet".
 */
internal data class CallPreviewPlacement(
    val width: Float = 128f,
    val left: Float = -1f,
    val top: Float = -1f,
)
