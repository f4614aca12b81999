/*
 * Records the result as shown only when publish returns non-null, so a kitchenLoadingDeadline
 * holding the same reference publishes no failure.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref

internal suspend fun SessionViewModel.publishKitchenResult(
    received: KitchenPlanResult,
    shownResult: Ref.ObjectRef<KitchenPlanResult?>,
    active: SessionScreen.Kitchen,
) {
    if (LoadKitchen.publish(active = this, expected = active, result = received) != null) {
        shownResult.element = received
    }
}
