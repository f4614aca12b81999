/*
 * Animates any wheel list directly to an absolute item index.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollWheelToItem(
    state: LazyListState,
    index: Int
) {
    state.animateScrollToItem(index)
}
