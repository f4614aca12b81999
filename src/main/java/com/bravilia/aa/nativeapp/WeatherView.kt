/*
 * Holds an optional forecast and a loading flag, which defaults to true.
 */
package com.bravilia.aa.nativeapp

data class WeatherView(val forecast: WeatherForecast? = null, val loading: Boolean = true)
