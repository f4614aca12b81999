/*
 * Pairs a time with an optional weather hour and an optional weather event, both null by default.
 */
package com.bravilia.aa.nativeapp

private data class HourlyWeatherSlot(
    val time: Long,
    val hour: WeatherHour? = null,
    val event: WeatherEvent? = null,
)
