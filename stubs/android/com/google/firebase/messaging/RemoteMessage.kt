// Stand-in for firebase-messaging's RemoteMessage (its library is replaced for the token service,
// see FirebaseMessaging.kt), read from the message bundle as Firebase delivers it: the data keys,
// the notification under "gcm.n.*", and the message id and sent time under "google.*".
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    class Notification internal constructor(val title: String?, val body: String?)

    val data: Map<String, String>
        get() = bundle.keySet()
            .filterNot { it.startsWith("google.") || it.startsWith("gcm.") || it == "from" || it == "collapse_key" }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()

    val notification: Notification?
        get() {
            val title = bundle.getString("gcm.n.title")
            val body = bundle.getString("gcm.n.body")
            return if (title == null && body == null) null else Notification(title, body)
        }

    val messageId: String?
        get() = bundle.getString("google.message_id")

    val sentTime: Long
        get() = bundle.getString("google.sent_time")?.toLongOrNull() ?: bundle.getLong("google.sent_time")
}
