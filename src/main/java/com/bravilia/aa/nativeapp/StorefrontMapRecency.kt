/*
 * Sorts a map report's age, given in microseconds, into three recency bands.
 */
package com.bravilia.aa.nativeapp

enum class StorefrontMapRecency {
    Fresh, Due, Overdue;

    companion object {
        fun of(reportDateMicros: Long?, nowMicros: Long): StorefrontMapRecency {
            val reportDate = reportDateMicros ?: return Overdue
            // Microseconds per day.
            val days = (nowMicros - reportDate) / 86_400_000_000L
            // Division truncates, so 7 days 23 hours counts as 7 (Fresh), and a future date also
            // gives Fresh.
            return when {
                days <= 7 -> Fresh
                days <= 21 -> Due
                else -> Overdue
            }
        }
    }
}
