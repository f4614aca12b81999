/*
 * Animates the year wheel to the absolute index targetYear minus wheelStartYear.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollYearWheel(
    yearWheel: LazyListState,
    targetYear: Int,
    wheelStartYear: Int
) {
    yearWheel.animateScrollToItem(targetYear - wheelStartYear)
}
