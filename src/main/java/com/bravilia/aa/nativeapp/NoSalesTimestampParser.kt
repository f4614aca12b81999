/*
 * Parses day strings and timestamps with an optional fraction and zone into microseconds since the
 * epoch, returning null for anything that does not match.
 */
package com.bravilia.aa.nativeapp

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

internal class NoSalesTimestampParser {
    private val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }
    private val localDay = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { isLenient = false }

    // Returns the instant in microseconds since the epoch.
    fun instant(value: String?, preserveLocalFraction: Boolean = false): Long? {
        val text = value?.trim() ?: return null
        // A bare day is read as midnight in the device's default zone, not UTC+3.
        if (Day.matches(text)) return localDay.parse(text, ParsePosition(0))?.time?.times(1_000)
        val parts = Timestamp.matchEntire(text)?.destructured ?: return null
        val (localPart, localTime, fraction, zone) = parts
        val base = utc.parse("$localPart $localTime", ParsePosition(0))?.time ?: return null
        // Offset in minutes; timestamps without a zone are taken as UTC+3.
        val offset = when {
            zone.isEmpty() -> 180
            // Other zones drop the sign and colon: "+05:30" gives 5*60+30 = 330, and "-0300" gives
            // -180.
            zone.equals("Z", ignoreCase = true) -> 0
            else -> zone.drop(1).replace(":", "").let { digits ->
                digits.take(2).toInt() * 60 + digits.takeLast(2).toInt()
            }.let { if (zone.startsWith('-')) -it else it }
        }
        // The fraction is kept only with an explicit zone or preserveLocalFraction, cut or padded
        // to six digits, so ".5" adds 500000.
        val microseconds = if (zone.isNotEmpty() || preserveLocalFraction) {
            fraction.take(6).padEnd(6, '0').toLong()
        } else {
            0L
        }
        // Subtracting the offset turns local wall time into UTC; a value without a zone moves back
        // 180 minutes.
        return base * 1_000 - offset * 60_000_000L + microseconds
    }

    private companion object {
        val Day = Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}""")
        val Timestamp =
            Regex("""(${Day.pattern})[ T]([0-9]{2}:[0-9]{2}:[0-9]{2})(?:[.,]([0-9]+))?(?: ?([Zz]|[+-][0-9]{2}:?[0-9]{2}))?""")
    }
}
