/*
 * After three seconds, collapses a docked panel that was expanded and increments fadeCycle.
 * Conditions are checked only before the wait.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideAfterDelay(
    edge: QuickPanelEdge,
    expanded: MutableState<Boolean>,
    fadeCycle: MutableState<Int>,
) {
    if (expanded.value && edge != QuickPanelEdge.Free) {
        delay(3_000)
        expanded.value = false
        fadeCycle.value = fadeCycle.value + 1
    }
}
