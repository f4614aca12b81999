/*
 * One forecast day's summary: temperature range, condition code, precipitation, UV, wind and
 * optional sun times.
 */
package com.bravilia.aa.nativeapp

data class WeatherDay(
    val date: String,
    val low: Double,
    val high: Double,
    val code: Int,
    val chance: Int?,
    val mm: Double,
    val uv: Double,
    val wind: Double,
    val gust: Double,
    val sunrise: Long?,
    val sunset: Long?,
)
