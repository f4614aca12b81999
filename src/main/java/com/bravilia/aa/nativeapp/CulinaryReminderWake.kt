/*
 * Suspends until the culinaryReminderWake channel yields a value, consuming it.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.awaitCulinaryReminderWake() {
    culinaryReminderWake.receive()
}
