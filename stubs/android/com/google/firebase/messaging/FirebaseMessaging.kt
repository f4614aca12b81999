// Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging): its token
// service needs Google Play services and Google's servers, which can't be had here. This one hands
// out one token per process until it is deleted. Only the members the app calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    @Volatile
    private var current: String? = null

    /** The registration token, made on first use. */
    val token: Task<String>
        get() = Tasks.forResult(synchronized(this) { current ?: "standin-${UUID.randomUUID()}".also { current = it } })

    /** Forgets the token; the next read makes a new one. */
    fun deleteToken(): Task<Void?> {
        synchronized(this) { current = null }
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
