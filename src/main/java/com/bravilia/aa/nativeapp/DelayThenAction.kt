/*
 * Suspends the coroutine for the given milliseconds, then runs the action.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.delay

private suspend fun delayThenAction(milliseconds: Long, action: () -> Unit) {
    delay(milliseconds)
    action()
}
