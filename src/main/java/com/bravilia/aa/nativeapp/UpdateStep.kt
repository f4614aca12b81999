/*
 * Holds one titled step of update text with its figures.
 */
package com.bravilia.aa.nativeapp

internal data class UpdateStep(
    val title: String,
    val text: String,
    val figures: List<UpdateFigure>
)
