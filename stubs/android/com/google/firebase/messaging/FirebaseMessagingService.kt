// Stand-in for firebase-messaging's FirebaseMessagingService (its library is replaced for the token
// service, see FirebaseMessaging.kt): a plain service whose callbacks the delivering side calls.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {
    }

    open fun onMessageReceived(message: RemoteMessage) {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
