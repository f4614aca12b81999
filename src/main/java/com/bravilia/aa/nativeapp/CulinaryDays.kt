/*
 * Formats and shifts report days as yyyy-MM-dd text in one fixed zone, and counts the days in a
 * month. Every formatter comes fresh from culinaryDateFormat, and shiftedCulinaryDay accepts only
 * text that formats back to itself.
 */
package com.bravilia.aa.nativeapp

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal fun culinaryDay(now: Date = Date()): String =
    culinaryDateFormat().format(now)

@JvmName("culinaryDayOf")
internal fun Date.culinaryDay(): String = culinaryDay(this)

internal fun culinaryMonthDays(year: Int, month: Int): Int =
    when (month) {
        // Follows the Gregorian rule: 2024 and 2000 give 29, 1900 gives 28. Months are 1-based,
        // and any month not listed gives 31.
        2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }

internal fun shiftedCulinaryDay(day: String, offset: Int): String? {
    val format = culinaryDateFormat()
    // The round trip rejects text such as 2024-1-05 or 2024-01-05x, which parse but do not format
    // back identically.
    val parsed = format.parse(day, ParsePosition(0))
        ?.takeIf { format.format(it) == day }
        ?: return null
    return Calendar.getInstance(format.timeZone, Locale.ROOT)
        .apply {
            time = parsed
            // Adding to DAY_OF_YEAR carries across month and year boundaries.
            add(Calendar.DAY_OF_YEAR, offset)
        }
        .time.let(format::format)
}

@JvmName("shiftedCulinaryDayOf")
internal fun String.shiftedCulinaryDay(offset: Int): String? = shiftedCulinaryDay(this, offset)

internal fun culinaryDateFormat(pattern: String = "yyyy-MM-dd") =
    SimpleDateFormat(pattern, Locale.ROOT).apply {
        // A fixed zone keeps the report day the same whatever the device zone is.
        timeZone = TimeZone.getTimeZone("Europe/Moscow")
        // Strict parsing rejects 2024-02-30 instead of rolling it into March.
        isLenient = false
    }
