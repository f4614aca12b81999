/*
 * Opens a fresh socket.io connection for each lock attempt. The connection uses websocket only and
 * never reconnects, and it sends the profile's organization code as handshake auth over an OkHttp
 * client that follows no redirects. acquire connects, authenticates, then sends storefront:lock.
 * On success the open socket passes to a StorefrontEditLease with the matching release payload.
 * Every other outcome, exceptions included, closes the socket.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import org.json.JSONObject

/** Acquires storefront edit locks over a dedicated socket. */
internal class StorefrontEditLocks(origin: String) {
    /**
     * False when origin was blank, so newSocket returns null and acquire reports Offline.
     */
    val available get() = uri != null

    private val uri: URI? = origin.takeIf { it.isNotBlank() }?.let { URI.create(it) }
    /**
     * Built on the first newSocket call and then shared by every socket this instance creates.
     */
    private val transport by lazy {
        OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()
    }

    fun newSocket(profile: Profile): Socket? {
        val target = uri ?: return null
        val options = IO.Options.builder()
            .setForceNew(true)
            .setReconnection(false)
            .setPath("/socket.io")
            .setTimeout(5_000)
            .setTransports(arrayOf("websocket"))
            .setAuth(mapOf("org_code" to profile.organization))
            .build()
        options.webSocketFactory = transport
        return IO.socket(target, options)
    }

    /** storefront:lock on a disposable org-authenticated socket. */
    suspend fun acquire(session: Session, store: String, entry: StorefrontEntry): StorefrontLockResult {
        val profile = session.profile
        val socket = newSocket(profile) ?: return StorefrontLockResult.Offline
        // Only a held lease keeps the socket open; every other exit closes it.
        var keepOpen = false
        try {
            // A connect error yields false and the five-second timeout yields null, so both report
            // Offline rather than Denied.
            if (withTimeoutOrNull(5_000) { socket.awaitConnection() } != true) return StorefrontLockResult.Offline
            val lockData = JSONObject()
                .put("storefrontId", entry.id)
                .put("storeCode", store)
                .put("storefrontName", entry.name)
            val releaseData = JSONObject().put("storefrontId", entry.id).put("storeCode", store)
            // Authentication and the lock request share one deadline; a timeout
            // counts as a denial.
            val result = withTimeoutOrNull(15_000) {
                // Nothing is requested before the server accepts this socket.
                val authAck = socket.authenticateStorefront(profile)
                // A missing or non-boolean success value counts as rejection.
                if (authAck?.opt("success") != true) {
                    return@withTimeoutOrNull StorefrontLockResult.Denied(null)
                }
                val reply = socket.awaitAck("storefront:lock", lockData)
                if (reply?.opt("success") == true) {
                    StorefrontLockResult.Held(StorefrontEditLease(socket, releaseData))
                } else {
                    // lockedBy is passed on only when the server sends it as a string.
                    StorefrontLockResult.Denied(reply?.opt("lockedBy") as? String)
                }
            } ?: StorefrontLockResult.Denied(null)
            // Set only after a result exists, so an exception above leaves it false and the
            // finally block closes the socket.
            keepOpen = result is StorefrontLockResult.Held
            return result
        } finally {
            if (!keepOpen) {
                socket.off()
                socket.disconnect()
            }
        }
    }
}
