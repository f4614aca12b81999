/*
 * Checks each emitted wheel date against earliest..latest using correctNoteDeadline, and either
 * publishes it or moves the wheels to the corrected date. Each emission pairs the [year, month,
 * day] shown on the wheels with a flag that says the user is still scrolling. A valid date goes
 * into validDeadline. An invalid one, if the user is not scrolling, starts scrolls through
 * syncWheels. While scrolling, an invalid date is ignored and validDeadline keeps its previous
 * value.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * wheelStartYear is the year at index 0 of yearWheel.
 */
internal class DeadlineFlowCollector(
    private val earliest: List<Int>,
    private val latest: List<Int>,
    private val validDeadline: MutableState<List<Int>>,
    private val yearWheel: LazyListState,
    private val wheelStartYear: Int,
    private val monthWheel: LazyListState,
    private val dayWheel: LazyListState
) : FlowCollector<Pair<List<Int>, Boolean>> {
    // Stores an in-range deadline; otherwise, unless userScrolling is set, scrolls the wheels to the corrected date.
    override suspend fun emit(value: Pair<List<Int>, Boolean>) {
        // The deadline list must hold at least three elements, indexed year, month, day.
        val (deadline, userScrolling) = value
        val year = deadline[0]
        val month = deadline[1]
        val day = deadline[2]
        val correctedDeadline = correctNoteDeadline(year, month, day, earliest, latest)
        // For example, [2023, 2, 31] corrects to [2023, 2, 28], so the day wheel scrolls back
        // three items.
        if (deadline == correctedDeadline) {
            validDeadline.value = deadline
        } else if (!userScrolling) {
            val correctedYear = correctedDeadline[0]
            val correctedMonth = correctedDeadline[1]
            val correctedDay = correctedDeadline[2]
            // coroutineScope makes emit suspend until every launched wheel scroll has finished.
            coroutineScope {
                syncWheels(
                    correctedYear,
                    year,
                    correctedMonth,
                    month,
                    correctedDay,
                    day,
                    yearWheel,
                    wheelStartYear,
                    monthWheel,
                    dayWheel
                )
            }
        }
    }
}

/**
 * The wheel date [year, month (1-12), day] with the day cut to the month's length, moved into
 * earliest..latest (both [year, month, day]).
 */
internal fun correctNoteDeadline(year: Int, month: Int, day: Int, earliest: List<Int>, latest: List<Int>): List<Int> {
    val safeMonth = month.coerceIn(1, 12)
    // The day is clamped to the month's length, so 2024-02-31 becomes 2024-02-29.
    val date = listOf(year, safeMonth, day.coerceIn(1, java.time.YearMonth.of(year, safeMonth).lengthOfMonth()))
    // Dates compare by year, then month, then day.
    val order = compareBy<List<Int>>({ it[0] }, { it[1] }, { it[2] })
    return when {
        // An out-of-range date returns the bound list itself, not a copy.
        order.compare(date, earliest) < 0 -> earliest
        order.compare(date, latest) > 0 -> latest
        else -> date
    }
}
