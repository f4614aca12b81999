/*
 * Suspends while jumping the list to its first item without animation.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollListToTop(state: LazyListState) {
    state.scrollToItem(0)
}
