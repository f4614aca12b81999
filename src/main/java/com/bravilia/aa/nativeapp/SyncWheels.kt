/*
 * Launches one animated scroll for each wheel whose target differs from its shown value, each in
 * its own child coroutine so the wheels move together. The function returns at once, and the
 * receiver scope waits for the scrolls.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.syncWheels(
    targetYear: Int,
    wheelYear: Int,
    targetMonth: Int,
    wheelMonth: Int,
    targetDay: Int,
    wheelDay: Int,
    yearWheel: LazyListState,
    wheelStartYear: Int,
    monthWheel: LazyListState,
    dayWheel: LazyListState
) {
    // The year wheel uses an absolute index, while the month and day wheels move relative to the
    // value they show.
    if (targetYear != wheelYear) {
        launch { scrollYearWheel(yearWheel, targetYear, wheelStartYear) }
    }
    if (targetMonth != wheelMonth) {
        launch { scrollMonthWheel(monthWheel, targetMonth, wheelMonth) }
    }
    if (targetDay != wheelDay) {
        launch { scrollDayWheel(dayWheel, targetDay, wheelDay) }
    }
}
