/*
 * Dims the quick-search panel two seconds after it settles docked and collapsed.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun dimAfterDelay(
    edge: QuickPanelEdge,
    fadeCycle: MutableState<Int>,
    expanded: MutableState<Boolean>,
    dimmed: MutableState<Boolean>,
) {
    // Conditions are checked once, before the wait, and are not rechecked afterwards.
    if (fadeCycle.value > 0 && edge != QuickPanelEdge.Free && !expanded.value) {
        delay(2_000)
        dimmed.value = true
    }
}
