/*
 * Refreshes the kitchen every 20 seconds, with the first refresh after one wait. The loop runs
 * until the calling coroutine is cancelled.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.delay

internal suspend fun refreshKitchenPeriodically(model: SessionViewModel) {
    while (true) {
        delay(20_000)
        model.refreshKitchen()
    }
}
