package com.bravilia.aa.nativeapp

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

// Dates are parsed as UTC so the day count does not depend on the
// device time zone.
internal fun galleryDateDistance(newest: String, older: String): Int {
    // Non-lenient parsing makes an impossible date throw instead of rolling into the next month.
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
        isLenient = false
        timeZone = TimeZone.getTimeZone("UTC")
    }
    val newer = format.parse(newest)?.time ?: return 0
    val previous = format.parse(older)?.time ?: return 0
    // Only whole days count. An older date that is actually later gives 0.
    return ((newer - previous) / 86_400_000L).toInt().coerceAtLeast(0)
}
