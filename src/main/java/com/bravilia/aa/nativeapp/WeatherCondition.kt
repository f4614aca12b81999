/*
 * Holds a weather condition's label and compact text, plus a wet flag that defaults to false.
 */
package com.bravilia.aa.nativeapp

data class WeatherCondition(
    val label: String,
    val compact: String,
    val wet: Boolean = false,
)
