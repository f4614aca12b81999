/*
 * Builds reminders from a JSON payload only when its report date is today's culinary day and its
 * store code matches the given store. Each entry in due is checked for a known slot, a valid clock
 * time and a parseable end, and invalid entries are skipped one by one.
 */
package com.bravilia.aa.nativeapp

import java.util.Date
import org.json.JSONObject

data class CulinaryReminder(
    val target: CulinaryReminderTarget,
    val time: String,
    val total: Int,
    val until: Long,
    val intervalMillis: Long,
) {
    companion object {
        fun read(payload: JSONObject, store: String, now: Long): List<CulinaryReminder> {
            // A payload for another day or store yields an empty list.
            val day = culinaryDay(Date(now))
            if (
                culinaryText(payload, "report_date") != day ||
                culinaryText(payload, "store_code") != store
            ) return emptyList()
            val due = payload.optJSONArray("due") ?: return emptyList()
            val parser = NoSalesTimestampParser()
            return buildList {
                for (index in 0 until due.length()) {
                    val item = due.optJSONObject(index) ?: continue
                    // A missing slot, time or end, or an unknown slot, skips only this entry.
                    val slot = reminderSlot(culinaryText(item, "slot") ?: continue) ?: continue
                    val clock = culinaryText(item, "time")?.takeIf { reminderClock.matches(it) } ?: continue
                    val total = item.optInt("total_count", 0)
                    val untilText = culinaryText(item, "reminder_until") ?: continue
                    val until = parser.instant(untilText)?.let { it / 1000 } ?: continue
                    // Example: with total 3 and completed 3, the entry is skipped, as is any entry
                    // with a nonpositive total or an end not after now.
                    if (total <= 0 || item.optInt("completed_count", 0) >= total || until <= now) continue
                    // The interval defaults to 2 minutes and is clamped to 1..120 minutes, so 0
                    // gives 60,000 ms and 300 gives 7,200,000 ms.
                    add(
                        CulinaryReminder(
                            CulinaryReminderTarget(day, store, slot),
                            clock,
                            total,
                            until,
                            item.optInt("reminder_interval_minutes", 2)
                                .coerceIn(1, 120) * 60_000L,
                        ),
                    )
                }
            }
        }
    }
}
