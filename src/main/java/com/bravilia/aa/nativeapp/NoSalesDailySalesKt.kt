/*
 * Builds the report's day list of formatted dates with weekday numbers, counted back from a
 * timestamp in a fixed zone.
 */
@file:JvmName("NoSalesDailySalesKt")

package com.bravilia.aa.nativeapp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

// The 30 days before `now`, newest first, in GMT+3.
fun reportSaleDays(now: Long = System.currentTimeMillis()): List<ReportSaleDay> {
    val timeZone = TimeZone.getTimeZone("GMT+03:00")
    val calendar = Calendar.getInstance(timeZone, Locale.ROOT)
    calendar.timeInMillis = now
    val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    formatter.timeZone = timeZone
    return (0 until 30).map {
        // Stepping back before formatting makes the first entry yesterday, never today; adding to
        // DAY_OF_YEAR also carries across month and year ends.
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        ReportSaleDay(formatter.format(calendar.time), calendar.get(Calendar.DAY_OF_WEEK))
    }
}
