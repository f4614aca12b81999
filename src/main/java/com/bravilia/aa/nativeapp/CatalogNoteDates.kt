/*
 * Normalizes date or date-time text to one millisecond pattern, or returns null. format matches
 * the regex, fills missing time parts with zeros, puts the offset in colon form, parses strictly
 * (in UTC when there is no offset, offset-aware otherwise) and prints the result in UTC. Every
 * call on one object shares its SimpleDateFormat instances.
 */
package com.bravilia.aa.nativeapp

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.text.Regex

// Calendar dates keep their literal day and time. Offset-bearing timestamps are
// formatted in UTC. Failed offsets or calendar overflows return null.
internal class CatalogNoteDates {
    private val pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS"
    private val utc = TimeZone.getTimeZone("UTC")
    val local = formatter(pattern)
    private val zoned = formatter("$pattern" + "XXX")
    private val utcOutput = formatter(pattern).apply { timeZone = utc }
    private val date =
        Regex("^(\\d{4}-\\d{2}-\\d{2})(?:[T ](\\d{2}:\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?( *[zZ]| *[+-]\\d{2}(?::?\\d{2})?)?)?$")

    fun format(source: String?): String? {
        val parts = date.matchEntire(source.orEmpty())?.groupValues ?: return null
        // In the fraction, the first three digits become the millis and the next three are
        // appended only when they are not all zero. For example, ".1234" gives millis 123 and the
        // suffix 400, and any later digits are dropped.
        val millis = parts[4].padEnd(3, '0').take(3)
        val hasSubseconds = parts[4].padEnd(6, '0').substring(3, 6) != "000"
        val subseconds = if (hasSubseconds) parts[4].padEnd(6, '0').substring(3, 6) else ""
        val clock = (parts[2].ifEmpty { "00:00" }) +
            ":${parts[3].ifEmpty { "00" }}"
        var offset = parts[5].trim().uppercase(Locale.ROOT)
        // An offset of length 3, like +05, gains :00, and one of length 5, like +0530, becomes
        // +05:30. Z and +05:30 pass through unchanged.
        offset = when (offset.length) {
            3 -> "$offset:00"
            5 -> offset.substring(0, 3) + ":" + offset.substring(3)
            else -> offset
        }
        val instant = "${parts[1]}T$clock.$millis$offset"
        val position = ParsePosition(0)
        val date = (if (offset.isEmpty()) utcOutput.parse(instant, position) else zoned.parse(instant, position))
            ?: return null
        // Rejects text that the parser did not consume to the end.
        if (position.index != instant.length) return null
        return if (offset.isEmpty()) "${utcOutput.format(date)}$subseconds"
        else "${utcOutput.format(date)}${subseconds}Z"
    }

    private fun formatter(pattern: String) =
        SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
}
