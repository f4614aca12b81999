/*
 * Starts two concurrent coroutines in the given scope: one watches culinary reminders and the
 * other watches the kitchen home.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.watchSessionReminders(activity: MainActivity) {
    launch { activity.sessionModel.watchCulinaryReminders() }
    launch { activity.sessionModel.watchKitchenHome() }
}
