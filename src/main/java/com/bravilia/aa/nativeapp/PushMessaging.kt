package com.bravilia.aa.nativeapp

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/** The push messaging client, or null when Firebase is not set up in this build. */
internal fun pushMessaging(context: Context): FirebaseMessaging? = runCatching {
    if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context) ?: return null
    FirebaseMessaging.getInstance()
}.getOrNull()
