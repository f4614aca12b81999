/*
 * Pairs a WeatherHour with its details JSON and optional minimum and maximum values.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

internal data class WeatherSlot(
    val hour: WeatherHour,
    val details: JSONObject,
    val minimum: Double?,
    val maximum: Double?,
)
