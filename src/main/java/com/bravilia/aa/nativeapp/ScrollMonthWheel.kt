/*
 * Moves the month wheel relative to its centred item; for example, target 3 shown 5 moves back
 * two.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollMonthWheel(
    monthWheel: LazyListState,
    targetMonth: Int,
    wheelMonth: Int
) {
    monthWheel.animateScrollToItem(monthWheel.centeredCalendarItem() + targetMonth - wheelMonth)
}
