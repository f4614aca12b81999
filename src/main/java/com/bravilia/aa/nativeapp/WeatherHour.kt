/*
 * One forecast hour's time, temperature, condition code, precipitation, UV, daylight flag and
 * wind.
 */
package com.bravilia.aa.nativeapp

data class WeatherHour(
    val time: Long,
    val temperature: Double,
    val code: Int,
    val chance: Int?,
    val mm: Double,
    val uv: Double,
    val daylight: Boolean,
    val wind: Double,
    val gust: Double,
)
