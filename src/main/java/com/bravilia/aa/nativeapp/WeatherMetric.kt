/*
 * Groups a glyph, label and value string with an optional note.
 */
package com.bravilia.aa.nativeapp

internal data class WeatherMetric(
    val glyph: Char,
    val label: String,
    val value: String,
    val note: String? = null,
)
