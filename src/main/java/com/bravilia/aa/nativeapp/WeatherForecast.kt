package com.bravilia.aa.nativeapp

import java.util.Date
import kotlin.math.roundToInt
import org.json.JSONObject

private const val hourMillis = 3_600_000L

const val weatherCity = "Владикавказ"

/**
 * Null for a missing key, a value that is not a number, NaN or infinity.
 */
internal fun JSONObject.number(key: String): Double? = (opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() }

// Rounds halves away from zero, so negative temperatures mirror positive ones.
fun Double.roundWeatherTemperature(): Int =
    if (this < 0.0) -(-this).roundToInt() else roundToInt()

// Hour of day in UTC+3.
fun weatherHour(at: Long): Int = (((at / hourMillis) + 3) % 24).toInt()

fun weatherTime(at: Long): String = culinaryDateFormat("HH:mm").format(Date(at))

internal fun weatherHoursWord(hours: Int): String {
    // Russian plural: 11–14 always take "часов" whatever the last digit, e.g. 21 → "21 час", 112 →
    // "112 часов".
    val absolute = hours % 100
    val word = when {
        absolute in 11..14 -> "часов"
        hours % 10 == 1 -> "час"
        hours % 10 in 2..4 -> "часа"
        else -> "часов"
    }
    return "$hours $word"
}

/**
 * Order matters because later names are substrings of earlier ones: thunder beats any
 * precipitation, showers come before plain snow or rain, and heavy/light come before the bare
 * word.
 */
fun metWeatherCode(symbol: String): Int = when {
    "thunder" in symbol -> 95
    "snowshowers" in symbol -> if (symbol.startsWith("heavy")) 86 else 85
    "heavysnow" in symbol -> 75
    "lightsnow" in symbol -> 71
    "snow" in symbol -> 73
    "sleet" in symbol -> 69
    "rainshowers" in symbol -> if (symbol.startsWith("heavy")) 82 else if (symbol.startsWith("light")) 80 else 81
    "heavyrain" in symbol -> 65
    "lightrain" in symbol -> 61
    "rain" in symbol -> 63
    "fog" in symbol -> 45
    // Prefix match, so any suffix after the name is ignored; unmatched symbols fall back to 3.
    symbol.startsWith("clearsky") -> 0
    symbol.startsWith("fair") -> 1
    symbol.startsWith("partlycloudy") -> 2
    else -> 3
}

/**
 * Unknown codes render the same as 3.
 */
fun weatherCondition(code: Int): WeatherCondition = when (code) {
    0 -> WeatherCondition("Ясно", "Ясно")
    1 -> WeatherCondition("Малооблачно", "Ясно")
    2 -> WeatherCondition("Облачно", "Облачно")
    3 -> WeatherCondition("Пасмурно", "Пасмурно")
    45 -> WeatherCondition("Туман", "Туман")
    48 -> WeatherCondition("Ледяной туман", "Ледяной туман")
    61 -> WeatherCondition("Слабый дождь", "Дождь", true)
    63 -> WeatherCondition("Дождь", "Дождь", true)
    65 -> WeatherCondition("Сильный дождь", "Ливень", true)
    80 -> WeatherCondition("Слабый ливень", "Ливень", true)
    81 -> WeatherCondition("Ливень", "Ливень", true)
    82 -> WeatherCondition("Сильный ливень", "Ливень", true)
    95 -> WeatherCondition("Гроза", "Гроза", true)
    71 -> WeatherCondition("Слабый снег", "Снег", true)
    73 -> WeatherCondition("Снег", "Снег", true)
    75 -> WeatherCondition("Снегопад", "Снег", true)
    69 -> WeatherCondition("Дождь со снегом", "Дождь со снегом", true)
    85 -> WeatherCondition("Слабый снежный ливень", "Слабый снежный ливень", true)
    86 -> WeatherCondition("Снегопад", "Снегопад", true)
    else -> WeatherCondition("Пасмурно", "Пасмурно")
}
