/*
 * Switches to the main dispatcher, running at once if already there, and passes the received
 * kitchen result to publishKitchenResult.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun SessionViewModel.kitchenResult(
    result: KitchenPlanResult,
    shownResult: Ref.ObjectRef<KitchenPlanResult?>,
    active: SessionScreen.Kitchen,
) {
    withContext(Dispatchers.Main.immediate) {
        publishKitchenResult(received = result, shownResult = shownResult, active = active)
    }
}
