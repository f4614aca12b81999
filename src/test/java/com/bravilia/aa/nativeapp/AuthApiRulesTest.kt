/*
 * Checks AuthApi against a local HTTP server that replies to each request with whatever status and
 * body the test last stored in the status and body fields. The tests cover how response codes turn
 * into AuthFailure reasons, which login envelopes are accepted, how parseEnvelope treats
 * receipt-only replies and its size limit, and which headers open attaches for a platform-root
 * session compared with an organization user. Failures are caught as AuthException and compared by
 * their reason.
 */
package com.bravilia.aa.nativeapp

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

/** The rules AuthApi rests on: status mapping, the envelope, the platform-root whitelist. */
class AuthApiRulesTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private var status = 200
    private var body = ""

    @Before
    fun start() {
        // Port 0 lets the OS choose a free port, and base is built from the port actually bound.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            val bytes = body.encodeToByteArray()
            // To HttpServer, a length of -1 means no body will be sent; otherwise the exact byte
            // count is declared.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() = server.stop(0)

    /**
     * runBlocking runs the suspend call on the test thread so assertThrows can catch the exception
     * it throws.
     */
    private fun failure(block: suspend () -> Unit): AuthException =
        assertThrows(AuthException::class.java) { runBlocking { block() } }

    /**
     * A valid profile that the tests turn into broken variants by text replacement.
     */
    private val user = """{"id":"7","username":"ivan","role":"manager","org_code":"nash","isActive":true}"""

    @Test
    fun statusCodesMapToFailures() {
        val api = AuthApi(base)
        // Several codes share one reason: 403 and 404 both deny access, 429 and 503 both mean
        // unavailable, and 400, 422 and 302 all count as an invalid response.
        mapOf(
            401 to AuthFailure.InvalidCredentials,
            403 to AuthFailure.AccessDenied,
            404 to AuthFailure.AccessDenied,
            409 to AuthFailure.Conflict,
            429 to AuthFailure.Unavailable,
            503 to AuthFailure.Unavailable,
            400 to AuthFailure.InvalidResponse,
            422 to AuthFailure.InvalidResponse,
            302 to AuthFailure.InvalidResponse,
        ).forEach { (code, reason) ->
            status = code
            body = """{"success":false}"""
            val error = failure { api.login("ivan", "secret") }
            assertEquals("HTTP $code", reason, error.reason)
            // Only for 503 is the raw status code also checked on the exception.
            if (code == 503) assertEquals(503, error.statusCode)
        }
        // With the server stopped, a refused connection also maps to Unavailable, and so does an
        // empty base address.
        server.stop(0)
        assertEquals(AuthFailure.Unavailable, failure { api.login("ivan", "secret") }.reason)
        assertEquals(AuthFailure.Unavailable, failure { AuthApi("").login("ivan", "secret") }.reason)
    }

    @Test
    fun envelopeMustSucceedWithDataAndValidProfile() {
        val api = AuthApi(base)
        status = 200
        body = """{"success":true,"data":{"user":$user,"culinary_session":"c1","chat_session":"x"}}"""
        val session = runBlocking { api.login("ivan", "secret") }
        assertEquals("nash", session.profile.organization)
        assertEquals("c1", session.culinarySession)
        // A chat session is kept only against the platform host.
        assertNull(session.chatSession)
        // The failing bodies are: no data, success false, isActive given as 1 (the only "true" in
        // user), org_code "root", text that isn't JSON, and a body padded past 256 KiB.
        listOf(
            """{"success":true}""",
            """{"success":false,"data":{"user":$user}}""",
            """{"success":true,"data":{"user":${user.replace("true", "1")}}}""",
            """{"success":true,"data":{"user":${user.replace("\"nash\"", "\"root\"")}}}""",
            "not json",
            """{"success":true,"data":{"pad":"${"x".repeat(256 * 1024)}"}}""",
        ).forEach { text ->
            body = text
            val reason = failure { api.login("ivan", "secret") }.reason
            // Only the root organization yields UnsupportedAccount, and every other body here
            // yields InvalidResponse.
            val expected = if ("\"root\"" in text) AuthFailure.UnsupportedAccount else AuthFailure.InvalidResponse
            assertEquals(text.take(60), expected, reason)
        }
        // An inactive user is a well-formed envelope, yet it is reported as AccessDenied.
        body = """{"success":true,"data":{"user":${user.replace("true", "false")}}}"""
        assertEquals(AuthFailure.AccessDenied, failure { api.login("ivan", "secret") }.reason)
    }

    @Test
    fun receiptOnlyNeedsBooleanTrueAndKeepsTheEnvelope() {
        val api = AuthApi(base)
        status = 200
        body = """{"success":true,"version":"5"}"""
        // receiptOnly accepts a body without data when success is the boolean true, and the
        // returned envelope keeps other keys such as version.
        val envelope = api.open(URL("$base/api/push/x"), null).let { api.parseEnvelope(it, 64, receiptOnly = true) }
        assertEquals("5", envelope.getString("version"))
        // success given as 1 is not boolean true, so this body fails even though data is present.
        body = """{"success":1,"data":{}}"""
        assertThrows(AuthException::class.java) {
            api.open(URL("$base/api/push/x"), null).let { api.parseEnvelope(it, 64, receiptOnly = true) }
        }
        body = """{"success":true,"version":"5"}"""
        assertThrows(AuthException::class.java) {
            // A limit one below the body's length makes the same valid body fail.
            api.open(URL("$base/api/push/x"), null).let { api.parseEnvelope(it, body.length - 1, receiptOnly = true) }
        }
    }

    @Test
    fun platformRootReachesOnlyItsRoutesWithItsOwnHeader() {
        val api = AuthApi(base)
        val root = Session(
            Profile("root_1", "root", "Root", "root", null, "root", adminFlag = true),
            "Art-Analytics",
            platformSession = "p-1",
        )
        // The accepted routes are matched exactly, and where one takes an id it must be a positive
        // number with no leading zero, such as 12 or 3.
        listOf(
            "route=auth/rootProfile",
            "route=organizations/nativeIndex",
            "route=organizations/nativeSettings/12",
            "route=organizations/nativeUpdate/3",
        ).forEach { query ->
            val connection = api.open(URL("$base/index.php?$query"), root)
            // A root session carries only X-Platform-Session and never an acting user id.
            assertEquals(query, "p-1", connection.getRequestProperty("X-Platform-Session"))
            assertNull(connection.getRequestProperty("X-Acting-User-Id"))
        }
        // Rejected: another route, an extra query parameter, an id of 0 or 012, a missing id, and
        // an organization route outside the list.
        listOf(
            "route=users/index",
            "route=auth/rootProfile&x=1",
            "route=organizations/nativeSettings/0",
            "route=organizations/nativeSettings/012",
            "route=organizations/nativeUpdate",
            "route=organizations/nativeArchive",
        ).forEach { query ->
            val error = assertThrows(query, AuthException::class.java) { api.open(URL("$base/index.php?$query"), root) }
            assertEquals(query, AuthFailure.AccessDenied, error.reason)
        }
        val user = Session(Profile("7", "ivan", "Ivan", "nash", "S1", "manager"), "nash", culinarySession = "c1")
        // An organization user gets the org code, acting user id and culinary session headers, and
        // no platform session.
        val connection = api.open("users/index", user)
        assertEquals("nash", connection.getRequestProperty("X-Org-Code"))
        assertEquals("7", connection.getRequestProperty("X-Acting-User-Id"))
        assertEquals("c1", connection.getRequestProperty("X-Culinary-Session"))
        assertNull(connection.getRequestProperty("X-Platform-Session"))
    }
}
