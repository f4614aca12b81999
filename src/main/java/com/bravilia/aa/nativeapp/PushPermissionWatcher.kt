/*
 * Suspends while collecting push permission requests. Each true value is first marked as asked,
 * and then the notification permission prompt launches.
 */
package com.bravilia.aa.nativeapp

import android.Manifest

internal suspend fun MainActivity.watchPushPermissionRequest() {
    sessionModel.pushPermissionRequest.collect { shouldRequest ->
        if (!shouldRequest) return@collect
        sessionModel.markPushPermissionAsked()
        notificationConsent.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
