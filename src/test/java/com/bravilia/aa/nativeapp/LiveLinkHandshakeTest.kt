package com.bravilia.aa.nativeapp

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/**
 * Against the stand-in (started by the build): after a sign-in the account
 * socket connects with the organization in its handshake and the "auth" ack confirms this very
 * socket, which is what the live link waits for before it counts the session as connected.
 */
class LiveLinkHandshakeTest {
    private val base = BuildConfig.PHP_API_BASE_URL.trim()

    private fun signIn(username: String) {
        StandIn.await()
        val connection = URL("$base/index.php?route=auth/login").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        connection.outputStream.use {
            it.write(JSONObject().put("username", username).put("password", "demo-pass").toString().encodeToByteArray())
        }
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }

    @Test
    fun signedInAccountSocketIsConfirmed() {
        signIn("demo_manager")
        val profile = Profile("103", "demo_manager", "Maria Manager", "demo", null, "manager")
        val socket = StorefrontEditLocks(base).newSocket(profile)!!
        try {
            val ack = runBlocking { withTimeout(15_000) { authenticateAccountSocket(socket, profile, null) } }!!
            assertEquals(true, ack.opt("success"))
            assertEquals(socket.id(), ack.opt("socketId"))
        } finally {
            socket.off()
            socket.disconnect()
        }
        val stranger = Profile("999", "nobody", "Nobody", "demo", null, "manager")
        val other = StorefrontEditLocks(base).newSocket(stranger)!!
        try {
            val ack = runBlocking { withTimeout(15_000) { authenticateAccountSocket(other, stranger, null) } }
            assertNotEquals(true, ack?.opt("success"))
        } finally {
            other.off()
            other.disconnect()
        }
    }
}
