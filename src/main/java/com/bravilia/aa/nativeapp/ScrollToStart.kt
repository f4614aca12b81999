/*
 * Jumps the scroll state to offset zero without animation and suspends until it is done.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.ScrollState

private suspend fun scrollToStart(scroll: ScrollState) {
    scroll.scrollTo(0)
}
