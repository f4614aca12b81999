package com.bravilia.aa.nativeapp

import java.util.concurrent.TimeUnit

data class CulinaryMeanRule(
    val percent: Int?,
    val grams: Long?,
    val start: String,
    val end: String,
) {
    val days: Int
        get() = remainingDays(start)

    // Days left until the rule ends, counting from the later of the rule start and the given day, inclusive.
    fun remainingDays(day: String): Int {
        // Compares the raw strings, so a day after end returns 0 without parsing.
        if (day > end) return 0
        val format = culinaryDateFormat()
        val first = requireNotNull(format.parse(end)).time
        val current = requireNotNull(format.parse(maxOf(start, day))).time
        // Adds 1 so both ends count: a rule whose start equals end gives 1 day.
        return (TimeUnit.MILLISECONDS.toDays(first - current) + 1).toInt()
    }
}
