/*
 * Pairs a figure file with its caption for an update guide.
 */
package com.bravilia.aa.nativeapp

internal data class UpdateFigure(
    val file: String,
    val caption: String,
)
