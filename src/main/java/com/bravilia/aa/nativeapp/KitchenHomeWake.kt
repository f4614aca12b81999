/*
 * Suspends until kitchenHomeWake emits a value other than observed, returning it.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.first

suspend fun SessionViewModel.awaitKitchenHomeChange(observed: Long): Long =
    kitchenHomeWake.first { it != observed }
