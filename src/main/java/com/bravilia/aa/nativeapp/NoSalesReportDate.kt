package com.bravilia.aa.nativeapp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Parses a dd.MM.yyyy date and labels it as yesterday when applicable. */
data class NoSalesReportDate(
    val label: String,
    val yesterday: Boolean,
) {
    companion object {
        /** Returns null unless raw is exactly in the dd.MM.yyyy format. */
        fun parse(raw: String): NoSalesReportDate? {
            val strict = SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).apply { isLenient = false }
            val parsed = try {
                strict.parse(raw)
            } catch (e: Throwable) {
                null
            } ?: return null
            // Parse ignores trailing text and accepts unpadded fields, so formatting back must
            // reproduce raw exactly; "5.03.2024" and "05.03.2024x" are rejected.
            if (strict.format(parsed) != raw) return null
            val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time
            // The label keeps only day and month: "05.03.2024" becomes "05.03".
            return NoSalesReportDate(
                label = raw.take(5),
                yesterday = raw == strict.format(yesterday),
            )
        }
    }
}
