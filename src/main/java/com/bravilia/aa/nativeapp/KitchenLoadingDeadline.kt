/*
 * Waits 15 seconds, then publishes a failed kitchen plan result for the expected screen unless a
 * result was already recorded as shown.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun SessionViewModel.kitchenLoadingDeadline(
    shownResult: Ref.ObjectRef<KitchenPlanResult?>,
    active: SessionScreen.Kitchen,
) {
    delay(15_000)
    if (shownResult.element == null) {
        LoadKitchen.publish(active = this, expected = active, result = KitchenPlanResult(null, failed = true))
    }
}
