/*
 * Builds a store's timing summary. Live rows and archived days are merged into per-day Sessions
 * keyed by formatted day, while a separate current Session follows only the displayed day. The
 * per-day Sessions are then reduced to a count-weighted score, a session count, an average span
 * and a time range.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.util.Date
import kotlin.math.roundToInt

internal class NoSalesStoreTimingCalculator(generation: String?, lastSync: Long?, now: Date = Date()) {
    private val parser = NoSalesTimestampParser()
    private val day = culinaryDateFormat()
    private val time = culinaryDateFormat("HH:mm")
    private val datedTime = culinaryDateFormat("dd.MM HH:mm")
    /**
     * A 10-character generation is taken as a date at midnight. If it is null or unparsable,
     * midnight of the lastSync day (in milliseconds) is used instead.
     */
    private val start =
        (if (generation?.length == 10) "$generation 00:00:00" else generation)?.let(parser::instant)
            ?: lastSync?.let { parser.instant("${day.format(Date(it))} 00:00:00") }
    private val displayDay = start?.let(::dayOf) ?: day.format(now)

    fun measure(rows: List<NoSalesWireRow>, archived: List<NoSalesArchivedDay>): NoSalesStoreTiming {
        val sessions = linkedMapOf<String, Session>()
        val current = Session()
        rows.forEach { row ->
            if (!row.hasPendingOverviewRequest) {
                parser.instant(row.checkedAt)?.let {
                    val sessionDay = dayOf(it)
                    sessions.getOrPut(sessionDay) { Session() }.merge(1, it, it)
                    // With no start instant, every row counts as current; otherwise only rows at
                    // or after it on the displayed day count.
                    if (start == null || (it >= start && sessionDay == displayDay)) current.merge(1, it, it)
                }
            }
        }
        // Days that have live rows, so archives for those days widen the span without adding their
        // counts again.
        val complete = sessions.keys.toSet()
        archived.forEach { archiveDay ->
            if (archiveDay.count > 0 && archiveDay.day.shiftedCulinaryDay(0) != null) {
                val eventCount = if (archiveDay.day in complete) 0 else archiveDay.count
                sessions.getOrPut(archiveDay.day) { Session() }.merge(
                    eventCount,
                    archiveDay.first.archiveInstant(archiveDay.day),
                    archiveDay.last.archiveInstant(archiveDay.day),
                )
            }
        }
        var weightedMinutes = 0.0
        var count = 0L
        var duration = 0L
        var measuredSessions = 0
        sessions.toSortedMap().values.forEach { session ->
            val first = session.first
            val last = session.last
            if (first != null && last != null) {
                // Instants are in microseconds; span is in seconds.
                val span = (last - first) / 1_000_000
                // Events per minute, weighted by count; span minutes use integer division clamped
                // to 1..1440. Example: 30 events over 3600 s give 30/60*30 = 15.
                weightedMinutes += session.count.toDouble() / (span / 60).coerceIn(1, 1440) * session.count
                count += session.count
                duration += span
                measuredSessions++
            }
        }
        return NoSalesStoreTiming(
            score = if (count > 0) weightedMinutes / count else 0.0,
            sessions = sessions.size,
            averageSeconds = if (measuredSessions == 0) null else (duration.toDouble() / measuredSessions).roundToInt(),
            range = current.first?.let { "${it.label()}-${(current.last ?: it).label()}" },
        )
    }

    private fun dayOf(instant: Long) = day.format(Date(instant / 1_000))

    /**
     * Times on the displayed day show as HH:mm; other days add dd.MM.
     */
    private fun Long.label() =
        (if (dayOf(this) == displayDay) time else datedTime).format(Date(this / 1_000))

    private fun String.archiveInstant(day: String): Long? {
        // Accepts text starting with H:MM or HH:MM, so "9:05" becomes "day 09:05:00"; anything
        // else yields a null bound.
        val match = ArchiveTime.find(trim()) ?: return null
        val (hour, minute) = match.destructured
        return parser.instant("$day ${hour.padStart(2, '0')}:$minute:00")
    }

    private companion object {
        val ArchiveTime = Regex("""^([0-9]{1,2}):([0-9]{2})""")
    }

    private class Session {
        var count = 0L
        var first: Long? = null
        var last: Long? = null

        fun merge(add: Int, start: Long?, end: Long?) {
            count += add
            // Null bounds leave first and last untouched, so such a merge adds only to the count.
            if (start != null && start < (first ?: Long.MAX_VALUE)) first = start
            if (end != null && end > (last ?: Long.MIN_VALUE)) last = end
        }
    }
}
