/*
 * Parses messenger wire timestamps (a date, optionally with time, fraction and offset) into
 * MessengerMoment values and renders them as Russian labels for history and inbox rows.
 * parseMessengerDate rebuilds the regex captures into one strict SimpleDateFormat string. The
 * public functions fall back when it returns null and compare the moment with a caller-supplied
 * now. messengerDateLabel formats every visible string in the moment's display zone.
 */
package com.bravilia.aa.nativeapp

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
 */
private val weekdays = listOf("Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб")
private val messengerWireDate = Regex(
    """(\d{4}-\d{2}-\d{2})(?:[ Tt](\d{2}):(\d{2})(?::(\d{2})(?:[.,](\d+))?)?(?: ?([Zz]|[+-]\d{2}(?::?\d{2})?))?)?"""
)

private fun parseMessengerDate(wire: String, localZone: TimeZone): MessengerMoment? {
    val match = messengerWireDate.matchEntire(wire.trim()) ?: return null
    val date = match.groupValues[1]
    val hour = match.groupValues[2]
    val minute = match.groupValues[3]
    val second = match.groupValues[4]
    val fraction = match.groupValues[5]
    val zoneToken = match.groupValues[6]
    // Extra fraction digits are dropped and short ones zero-padded: ".1234567" gives "123456", so
    // 123 ms is parsed and 456 µs is kept aside.
    val micros = fraction.take(6).padEnd(6, '0')
    val time = "${hour.ifEmpty { "00" }}:${minute.ifEmpty { "00" }}:${second.ifEmpty { "00" }}"
    // Offsets are rewritten to the colon form the XXX pattern reads: "+03" becomes "+03:00",
    // "+0530" becomes "+05:30", and "z" becomes "Z".
    val explicit = when {
        zoneToken.isEmpty() -> ""
        zoneToken.equals("Z", ignoreCase = true) -> "Z"
        zoneToken.length == 3 -> "$zoneToken:00"
        zoneToken.length == 5 -> zoneToken.substring(0, 3) + ":" + zoneToken.substring(3)
        else -> zoneToken
    }
    // An explicit offset overrides the zone when parsing; the moment is still shown in the local zone.
    val zone = localZone
    val pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS${if (explicit.isEmpty()) "" else "XXX"}"
    val formatter = SimpleDateFormat(pattern, Locale.ROOT).also {
        it.isLenient = false
        it.timeZone = zone
    }
    val value = "${date}T$time.${micros.take(3)}$explicit"
    val position = ParsePosition(0)
    val instant = formatter.parse(value, position)
    // Non-lenient parsing rejects out-of-range fields that the regex lets through, such as month
    // 13, and null is returned.
    if (instant == null || position.index != value.length) {
        return null
    }
    return MessengerMoment(
        instant = instant,
        displayZone = zone,
        subMillisecondMicros = micros.takeLast(3).toInt()
    )
}

fun messengerTimestamp(timestamp: String?): Long? {
    // Returns epoch milliseconds, or null for null or unparsable input; the device default zone
    // applies when no offset is given.
    return parseMessengerDate(timestamp ?: return null, TimeZone.getDefault())?.instant?.time
}

fun messengerHistoryTime(
    timestamp: String?,
    now: Long = System.currentTimeMillis(),
    localZone: TimeZone = TimeZone.getDefault(),
): MessengerHistoryTime {
    // A null or unparsable timestamp falls back to now, so it is labelled "Сегодня".
    val moment = timestamp?.let { parseMessengerDate(it, localZone) }
        ?: MessengerMoment(Date(now), localZone, 0)
    val day = messengerDateLabel("yyyy-MM-dd", moment)
    val today = messengerDateLabel("yyyy-MM-dd", MessengerMoment(Date(now), localZone, 0))
    // Counts calendar days in the local zone: 23:00 yesterday is 1 at 01:00 today.
    val elapsedDays = ChronoUnit.DAYS.between(LocalDate.parse(day), LocalDate.parse(today))
    val label = when {
        day == today -> "Сегодня"
        elapsedDays == 1L -> "Вчера"
        else -> messengerDateLabel("dd.MM.yyyy", moment)
    }
    return MessengerHistoryTime(
        day,
        messengerDateLabel("HH:mm", moment),
        label,
    )
}

fun messengerInboxTimeLabel(
    timestamp: String?,
    now: Long = System.currentTimeMillis(),
    localZone: TimeZone = TimeZone.getDefault(),
): String {
    val moment = timestamp?.let { parseMessengerDate(it, localZone) }
        ?: return "сейчас"
    // Elapsed time is counted in microseconds so that sub-millisecond digits count; a future
    // timestamp gives a count below one and so returns "сейчас".
    val minutes = TimeUnit.MICROSECONDS.toMinutes(
        (now - moment.instant.time) * 1_000 - moment.subMillisecondMicros
    )
    if (minutes < 1) {
        return "сейчас"
    }
    if (minutes < 60) {
        return "$minutes мин"
    }
    val local = GregorianCalendar(localZone, Locale.ROOT).apply { timeInMillis = now }
    val value = GregorianCalendar(moment.displayZone, Locale.ROOT).apply { time = moment.instant }
    val today = local[Calendar.YEAR] == value[Calendar.YEAR] &&
        local[Calendar.DAY_OF_YEAR] == value[Calendar.DAY_OF_YEAR]
    // Counts calendar days in the local zone: 23:00 yesterday is 1 at 01:00 today.
    val daysAgo = ChronoUnit.DAYS.between(value.toZonedDateTime().toLocalDate(), local.toZonedDateTime().toLocalDate())
    return when {
        today -> messengerDateLabel("HH:mm", moment)
        daysAgo == 1L -> "вчера"
        // Two to six days back shows the weekday abbreviation; a week or more shows day and month.
        daysAgo < 7L -> weekdays[value[Calendar.DAY_OF_WEEK] - 1]
        else -> messengerDateLabel("dd.MM", moment)
    }
}

/**
 * A new formatter is built for each call, so no formatter state is shared between calls;
 * Locale.ROOT keeps the digits independent of the device locale.
 */
private fun messengerDateLabel(pattern: String, value: MessengerMoment): String {
    return SimpleDateFormat(pattern, Locale.ROOT)
        .apply { timeZone = value.displayZone }
        .format(value.instant)
}
