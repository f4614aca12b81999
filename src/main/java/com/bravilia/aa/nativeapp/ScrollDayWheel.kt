/*
 * Animates the day wheel by the day difference, counted from its centred item.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollDayWheel(
    dayWheel: LazyListState,
    targetDay: Int,
    wheelDay: Int
) {
    dayWheel.animateScrollToItem(dayWheel.centeredCalendarItem() + targetDay - wheelDay)
}
