package com.bravilia.aa.nativeapp

import io.socket.client.Ack
import io.socket.client.Socket
import io.socket.emitter.Emitter
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Version of the Flutter baseline. */
const val flutterBaselineVersion = "5.10.23"

/** App version reported to the server in the auth handshake. */
val reportedAppVersion = "5.10.36"

/**
 * Resumes true on connect and false on a connect error. It has no deadline of its own, so callers
 * bound it. The isActive check stops the second of the two events from resuming again.
 */
internal suspend fun Socket.awaitConnection(): Boolean = suspendCancellableCoroutine { cont ->
    once(Socket.EVENT_CONNECT, Emitter.Listener { if (cont.isActive) cont.resume(true) })
    once(Socket.EVENT_CONNECT_ERROR, Emitter.Listener { if (cont.isActive) cont.resume(false) })
    connect()
}

/**
 * Authenticates this connection with the profile's identity. The server's ack
 * reports whether it succeeded.
 */
internal suspend fun Socket.authenticateStorefront(profile: Profile, chatSession: String? = null): JSONObject? {
    val body = JSONObject()
        .put("userId", profile.id)
        .put("userName", profile.fullName)
        .put("storeCode", profile.storeCode)
        .put("orgCode", profile.organization)
        .put("appVersion", reportedAppVersion)
    // Optionally attach an existing chat session to this connection.
    if (chatSession != null) body.put("chatSession", chatSession).put("callClient", "native")
    return awaitAck("auth", body)
}

/**
 * Sends [payload] wrapped with the session proof and awaits the ack, giving up
 * after 3 seconds.
 */
internal suspend fun Socket.awaitVerifiedAccountAck(
    event: String,
    proof: String,
    payload: JSONObject,
): JSONObject? = withTimeoutOrNull(3_000) {
    val body = JSONObject().put("session", proof).put("payload", payload)
    awaitAck(event, body)
}

/**
 * Emit with an ack callback, bounded by the caller's withTimeoutOrNull.
 * Returns null right away when the socket is not connected.
 */
internal suspend fun Socket.awaitAck(event: String, body: JSONObject): JSONObject? =
    suspendCancellableCoroutine { cont ->
        if (!connected()) { cont.resume(null); return@suspendCancellableCoroutine }
        // The ack may arrive after a timeout has cancelled the wait, hence the isActive check. A
        // missing or non-object first argument yields null.
        emit(
            event,
            arrayOf(body),
            Ack { os -> if (cont.isActive) cont.resume(os.firstOrNull() as? JSONObject) },
        )
    }
