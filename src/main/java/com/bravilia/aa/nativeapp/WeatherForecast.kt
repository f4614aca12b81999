/*
 * Decodes a JSON envelope of timed forecast entries into hourly rows, per-day summaries and
 * current conditions, and turns the result into short Russian texts. Each entry's symbol string
 * becomes a numeric code through metWeatherCode. weatherCondition maps that code to a label and a
 * wet flag, which briefing reads. decode must sort and check the slots first, because the day
 * grouping, the current slot and briefing's hour arithmetic all rely on chronological,
 * duplicate-free hours. Hour-of-day logic uses weatherHour's fixed UTC+3 offset.
 */
package com.bravilia.aa.nativeapp

import java.util.Date
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * One hour in milliseconds; used to cut times down to the start of their hour and to count whole
 * hours between entries.
 */
private const val hourMillis = 3_600_000L

const val weatherCity = "Владикавказ"

/**
 * Yields a value only for a finite JSON number, so missing keys, non-numeric values, NaN and
 * infinities become null and callers can fall back with ?:.
 */
internal fun number(json: JSONObject, key: String): Double? = (json.opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() }

// Rounds halves away from zero, so negative temperatures mirror positive ones.
fun roundWeatherTemperature(value: Double): Int =
    if (value < 0.0) -(-value).roundToInt() else value.roundToInt()

// Hour of day in UTC+3.
fun weatherHour(at: Long): Int = (((at / hourMillis) + 3) % 24).toInt()

/**
 * Clock text such as "17:00" from culinaryDateFormat; briefing uses it to say when rain stops.
 */
fun weatherTime(at: Long): String = culinaryDateFormat("HH:mm").format(Date(at))

/**
 * Picks the Russian plural form for a count, e.g. 1 → "1 час", 3 → "3 часа", 5 → "5 часов", 21 →
 * "21 час".
 */
internal fun weatherHoursWord(hours: Int): String {
    // The last two digits, checked first so that 11–14 (and 111–114) take "часов" despite ending
    // in 1–4.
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
 * Substring checks run in priority order: "heavyrainshowers" also contains "heavyrain", so
 * rainshowers must be tested earlier, and "rainandthunder" reaches 95 before any rain rule.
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
    // Sky-only symbols carry suffixes like _day, hence prefix matching; anything unmatched,
    // including "cloudy", falls to 3.
    symbol.startsWith("clearsky") -> 0
    symbol.startsWith("fair") -> 1
    symbol.startsWith("partlycloudy") -> 2
    else -> 3
}

/**
 * Each code gets two texts, and precipitation codes get a true third argument that briefing reads
 * as wet. Codes not listed fall back to an overcast, dry condition.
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

/**
 * decode builds this with hours sorted by time and unique per instant, and with at most ten days
 * starting from today's date key.
 */
data class WeatherForecast(
    val temperature: Double,
    val feels: Double,
    val code: Int,
    val humidity: Int,
    val wind: Double, // km/h
    val gust: Double, // km/h
    val direction: Int, // wind-from degrees
    val pressure: Double,
    val observedAt: Long, // when the forecast was last updated
    val hours: List<WeatherHour>,
    val days: List<WeatherDay>,
) {
    /**
     * Whether it is light now: today's sunrise/sunset when both are known, else the matching hour's
     * own flag, else 07:00–19:00.
     */
    fun daylight(now: Long): Boolean {
        // Only today's WeatherDay can carry sun times, because decode sets them just for today, so
        // a missing or partial pair falls through.
        val day = days.firstOrNull { it.date == culinaryDay(Date(now)) }
        val rise = day?.sunrise
        val set = day?.sunset
        // Half-open range: the sunset instant itself already counts as dark.
        if (rise != null && set != null) return now in rise..<set
        // Integer division buckets times by hour, so an entry at 10:00 matches now = 10:45.
        return hours.firstOrNull { it.time / hourMillis == now / hourMillis }?.daylight
            ?: (weatherHour(now) in 7..<19)
    }

    /** Hours from the start of the current hour onwards. */
    fun upcoming(now: Long) = hours.filter { it.time >= now - now % hourMillis }

    /**
     * A single line about the weather ahead: when current rain or snow stops, precipitation expected
     * within twelve hours (only at a chance of 50% or more), a temperature swing, or a hot, frosty or
     * dry day — in that order. Null when none of these applies.
     */
    fun briefing(now: Long): String? {
        // The reference entry for counting hours; it is the current hour's entry when present,
        // else the next one. With nothing ahead there is no briefing.
        val ahead = upcoming(now)
        val first = ahead.firstOrNull() ?: return null

        // It's raining / snowing now: when will it stop
        if (weatherCondition(code).wet) {
            // Searches the first 12 entries, the reference one included, but the wet test uses the
            // overall code rather than that entry's own code.
            val dry = ahead.take(12).firstOrNull { !weatherCondition(it.code).wet }
                ?: return "${weatherCondition(code).label} — надолго, зонт пригодится"
            // Whole hours from the reference entry, e.g. 14:00 to a dry 15:00 gives 1 ("скоро
            // закончится"), while a dry 17:00 gives 3 ("закончится около 17:00").
            val dryIn = ((dry.time - first.time) / hourMillis).toInt()
            return if (dryIn <= 1) "${weatherCondition(code).label} скоро закончится"
            else "${weatherCondition(code).label} закончится около ${weatherTime(dry.time)}"
        }

        // A wet stretch coming up within half a day (unknown chance counts as 100)
        val soon = ahead.drop(1).take(12).firstOrNull { it.code.let(::weatherCondition).wet && (it.chance ?: 100) >= 50 }
        // The search skipped the reference entry. Later entries may lie several hours apart, so
        // twelve of them can span more than twelve hours, which the next check rules out.
        if (soon != null) {
            val aheadIn = ((soon.time - first.time) / hourMillis).toInt()
            if (aheadIn <= 12) {
                // Lowercased because it goes mid-sentence.
                val sky = weatherCondition(soon.code).label.lowercase()
                // E.g. rain three hours after the reference entry gives "Через 3 часа ожидается
                // дождь".
                return if (aheadIn <= 1) "Скоро ожидается $sky" else "Через ${weatherHoursWord(aheadIn)} ожидается $sky"
            }
        }

        // A bend in the temperature over the coming twelve hours: down / up
        ahead.take(12).let { stretch ->
            if (stretch.size >= 4) {
                // Needs at least four entries, and both extremes are measured against the
                // reference entry. Cooling is tested first, so it wins when both swings reach 6°:
                // from 20° with a low of 13°, it reports "похолодает".
                val coldest = stretch.minBy { it.temperature }
                val warmest = stretch.maxBy { it.temperature }
                if (first.temperature - coldest.temperature >= 6) return swing("похолодает", first, coldest)
                if (warmest.temperature - first.temperature >= 6) return swing("потеплеет", first, warmest)
            }
        }

        // Else a hot, frosty or dry day
        val today = days.firstOrNull() ?: return null
        // The checks run in order hot, frosty, dry. An unknown chance counts as -1, so it yields
        // the dry line. A day with a high of 28° or more never reaches the frost or dry checks.
        return when {
            today.high >= 28 -> "Жаркий день, до ${roundWeatherTemperature(today.high)}°"
            today.high <= 0 -> "Морозный день, до ${roundWeatherTemperature(today.high)}°"
            (today.chance ?: -1) < 20 -> "Без осадков, днём до ${roundWeatherTemperature(today.high)}°"
            else -> null
        }
    }

    /**
     * Part of day from the target hour in UTC+3: 6–11 morning, 12–17 day, 18–22 evening, and 23–5
     * night; e.g. a low at 21:00 reads "К вечеру похолодает".
     */
    private fun swing(action: String, from: WeatherHour, to: WeatherHour): String {
        val part = when (weatherHour(to.time)) {
            in 6..<12 -> "Утром"; in 12..<18 -> "Днём"; in 18..<23 -> "К вечеру"; else -> "Ночью"
        }
        // Both ends go through roundWeatherTemperature, so the text shows the same integers as the
        // rest of the display.
        return "$part $action: с ${roundWeatherTemperature(from.temperature)}° до ${roundWeatherTemperature(to.temperature)}°"
    }

    companion object {
        /**
         * Requires forecast.properties with a timeseries and meta.updated_at, and treats
         * sun.properties as optional. Missing required objects or fields throw from org.json
         * getters or from require.
         */
        fun decode(envelope: JSONObject, now: Long): WeatherForecast {
            // One parser serves entry times, sun times and updated_at alike.
            val parser = NoSalesTimestampParser()
            val met = envelope.getJSONObject("forecast").getJSONObject("properties")
            val timeseries = met.getJSONArray("timeseries")
            // Rejects an empty series, so slots.first() and minBy below always have an element,
            // and caps its size at 1000.
            require(timeseries.length() in 1..1000)

            // Each entry has the instant details and the nearest interval's summary (1h, then 6h, then 12h)
            val slots = (0..<timeseries.length()).map { index ->
                val entry = timeseries.getJSONObject(index)
                val hour = time(parser, entry.getString("time"))
                val data = entry.getJSONObject("data")
                val instant = data.getJSONObject("instant").getJSONObject("details")
                // Takes the shortest summary interval present: 1 hour, then 6, then 12.
                val interval = data.optJSONObject("next_1_hours") ?: data.optJSONObject("next_6_hours")
                    ?: data.optJSONObject("next_12_hours")
                // An empty object makes the later number() lookups return null, leaving chance
                // null and mm 0.0.
                val details = interval?.optJSONObject("details") ?: JSONObject()
                // Without a summary the symbol defaults to "cloudy", which metWeatherCode maps to
                // 3.
                val symbol = interval?.optJSONObject("summary")?.optString("symbol_code") ?: "cloudy"
                val daylight = when {
                    // Polar twilight counts as dark. A symbol with no suffix falls back to
                    // 07:00–19:00 by weatherHour.
                    symbol.endsWith("_night") || symbol.endsWith("_polartwilight") -> false
                    symbol.endsWith("_day") -> true
                    else -> weatherHour(hour) in 7..<19
                }
                // Each slot keeps the hour row, the raw instant details for current conditions,
                // and the interval's min/max, which widen the day's temperature range.
                WeatherSlot(
                    WeatherHour(
                        time = hour,
                        temperature = instant.getDouble("air_temperature"),
                        code = metWeatherCode(symbol),
                        chance = number(details, "probability_of_precipitation")?.roundToInt()
                            ?.takeIf { it in 0..100 },
                        mm = number(details, "precipitation_amount") ?: 0.0,
                        uv = number(instant, "ultraviolet_index_clear_sky") ?: 0.0,
                        daylight = daylight,
                        wind = instant.getDouble("wind_speed") * 3.6, // m/s to km/h
                        gust = (number(instant, "wind_speed_of_gust") ?: 0.0) * 3.6
                    ),
                    details = instant,
                    minimum = number(details, "air_temperature_min"),
                    maximum = number(details, "air_temperature_max")
                )
            }.sortedBy { it.hour.time }
            // After sorting, any repeated timestamp fails decoding.
            require(slots.map { it.hour.time }.distinct().size == slots.size)

            // Days and sun times are keyed by culinary day
            val today = culinaryDay(Date(now))
            // Sun data is optional; without it every day's sunrise and sunset stay null.
            val sun = envelope.optJSONObject("sun")?.optJSONObject("properties")
            // Reads a named sun event's time, and returns null when it is missing, unreadable or
            // falls on a day other than today.
            fun sunTime(name: String): Long? {
                val event = sun?.optJSONObject(name) ?: return null
                val clock = event.opt("time") as? String ?: return null
                // Divided by 1000 like the timestamps read through time(), so all times share one
                // scale.
                return parser.instant(clock)?.let { it / 1000 }?.takeIf { culinaryDay(Date(it)) == today }
            }

            // groupBy keeps first-appearance order, which is chronological after the sort. Date
            // keys below today's are dropped, then at most ten days are kept.
            val days = slots.groupBy { culinaryDay(Date(it.hour.time)) }
                .filterKeys { it >= today }.entries.take(10).map { (date, slots) ->
                    val hours = slots.map(WeatherSlot::hour)
                    // Each group has at least one slot, so min() and max() below never see an
                    // empty list.
                    val temperatures = slots.flatMap { slot ->
                        listOfNotNull(slot.hour.temperature, slot.minimum, slot.maximum)
                    }
                    // The first wet hour if there is one, else the hour closest to noon
                    val code = hours.firstOrNull { it.code.let(::weatherCondition).wet }
                        ?: hours.minBy { abs(weatherHour(it.time) - 12) }
                    // chance is the highest known chance, or null if none is known. mm is summed
                    // over the day's entries, while UV, wind and gust take their peaks.
                    WeatherDay(
                        date = date,
                        low = temperatures.min(),
                        high = temperatures.max(),
                        code = code.code,
                        chance = hours.mapNotNull(WeatherHour::chance).maxOrNull(),
                        mm = hours.sumOf(WeatherHour::mm),
                        uv = hours.maxOf(WeatherHour::uv),
                        wind = hours.maxOf(WeatherHour::wind),
                        gust = hours.maxOf(WeatherHour::gust),
                        sunrise = if (date == today) sunTime("sunrise") else null,
                        sunset = if (date == today) sunTime("sunset") else null
                    )
                }

            // The latest slot at or before now, or the earliest one if all lie ahead; it supplies
            // temperature, wind and the instant details.
            val current = slots.lastOrNull { it.hour.time <= now } ?: slots.first()
            // The nearest slot in either direction supplies only the condition code. E.g. with now
            // at 10:40, current is the 10:00 slot and observed is the 11:00 one.
            val observed = slots.minBy { abs(it.hour.time - now) }.hour
            val details = current.details
            // observedAt comes from the document's update time, not from any slot.
            val updated = time(parser, met.getJSONObject("meta").getString("updated_at"))
            // Humidity, wind direction and sea-level pressure are read with getDouble, so a
            // current slot missing any of them fails decoding. Feels-like falls back to the air
            // temperature.
            return WeatherForecast(
                temperature = current.hour.temperature,
                feels = number(details, "apparent_air_temperature") ?: current.hour.temperature,
                code = observed.code,
                humidity = details.getDouble("relative_humidity").roundToInt(),
                wind = current.hour.wind,
                gust = current.hour.gust,
                direction = details.getDouble("wind_from_direction").roundToInt(),
                pressure = details.getDouble("air_pressure_at_sea_level"),
                observedAt = updated,
                hours = slots.map(WeatherSlot::hour),
                days = days
            )
        }

        /** Parses a timestamp, failing when it can't be read, and divides the result by 1000. */
        private fun time(parser: NoSalesTimestampParser, raw: String) =
            requireNotNull(parser.instant(raw)) / 1000
    }
}
