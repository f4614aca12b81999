/*
 * Pairs a timestamp with a text label and a single display glyph.
 */
package com.bravilia.aa.nativeapp

internal data class WeatherEvent(val time: Long, val label: String, val glyph: Char)
