/*
 * Drives the account chat end to end against the server at PHP_API_BASE_URL. withChat logs a user
 * in over HTTP and asks for a chat session, wraps that session in an AccountChat and authenticates
 * an account socket with it. It then runs the chat's serve loop on that socket while the caller's
 * block runs, and tears everything down afterwards whether the block returns or throws. The test
 * reads conversations, contacts, communities and paged history through the chat, then sends,
 * edits, re-edits from a stale copy and deletes a direct message.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Signs [username] in with the chat session asked for (as on https://platform.example) and serves its chat over an account socket. */
internal suspend fun <T> CoroutineScope.withChat(username: String, id: String, name: String, block: suspend (AccountChat, Socket) -> T): T {
    StandIn.await()
    // The trimmed base feeds both the login URL and the socket factory, so whitespace in the build
    // setting reaches neither.
    val base = BuildConfig.PHP_API_BASE_URL.trim()
    val connection = URL("$base/index.php?route=auth/login").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
    connection.outputStream.use {
        // The body is encoded as UTF-8 bytes to match the Content-Type header and sets
        // chat_session_supported to true so the reply carries a chat session.
        it.write(JSONObject().put("username", username).put("password", "demo-pass").put("chat_session_supported", true).toString().encodeToByteArray())
    }
    // If the reply lacks data or chat_session, getJSONObject or getString throws JSONException and
    // the test fails before any socket is opened.
    val chatSession = JSONObject(connection.inputStream.bufferedReader().readText()).getJSONObject("data").getString("chat_session")
    // One profile is handed to the session, the socket factory and the socket authentication, so
    // all three refer to the same account.
    val profile = Profile(id, username, name, "demo", null, "manager")
    val chat = AccountChat(Session(profile, "demo", chatSession = chatSession))
    val socket = StorefrontEditLocks(base).newSocket(profile)!!
    // A null authentication reply gives null here, and the comparison with true fails the test.
    assertEquals(true, authenticateAccountSocket(socket, profile, chatSession)?.opt("success"))
    // serve runs as a child of the caller's scope, alongside block, so socket traffic is handled
    // while the block's calls are waiting on it.
    val serving = launch { chat.serve(socket) }
    try {
        return block(chat, socket)
    } finally {
        // Teardown order: close the chat, cancel its serving job, drop every socket listener, then
        // disconnect.
        chat.close()
        serving.cancel()
        socket.off()
        socket.disconnect()
    }
}

/** The messenger over the chat socket, against the stand-in's seeded chats. */
class MessengerChatTest {
    @Test
    fun directoryHistoryAndTextsGoThroughTheChatSocket() = runBlocking {
        // If anything here hangs, withTimeout cancels it after 60 seconds with
        // TimeoutCancellationException.
        withTimeout(60_000) {
            withChat("demo_manager", "103", "Maria Manager") { chat, _ ->
                // Chats, contacts (with presence) and communities.
                val group = chat.conversations()!!.single { it.id == "c-s01-team" }
                assertEquals("Команда S01", group.title)
                assertTrue(group.isAdministrator("103"))
                val director = chat.contacts()!!.single { it.id == "102" }
                assertEquals("/uploads/avatars/demo_director.png", director.avatar)
                assertEquals(listOf("Новости", "Склад"), chat.communities()!!.single { it.id == "k-stores" }.channels.map { it.title })
                // The newest page of 50, then the older rest, each oldest first.
                val newest = chat.messages(group.id, null)!!
                assertEquals(AccountChat.PageSize, newest.size)
                // The oldest message of the newest page is the anchor, so every older message must
                // have been sent before it.
                val older = chat.messages(group.id, newest.first())!!
                assertTrue(older.isNotEmpty() && older.all { it.sentAt!! < newest.first().sentAt!! })
                assertTrue(chat.markRead(group.id, newest.last().id))
                // The direct chat; send with a reply, edit, a stale edit, delete.
                val direct = chat.directChat(ChatContact("102", "Dmitry Director", null, true, "director", null, null))!!
                assertEquals("102", direct.directContactId)
                val draft = PendingChatText("demo", UUID.randomUUID().toString(), direct.id, "Привет", "m-d-001", null, 0)
                val sent = (chat.sendText(draft) as ChatTextDelivery.Confirmed).message
                assertEquals("m-d-001", sent.replyId)
                assertNotNull(sent.quote)
                val edited = (chat.mutateMessage(direct.id, sent, "Привет!") as ChatMutationResult.Confirmed).message
                assertEquals("Привет!", edited.text)
                // After the edit, sent is a stale copy, and mutating from it yields Conflict
                // instead of a change.
                assertEquals(ChatMutationResult.Conflict, chat.mutateMessage(direct.id, sent, "?"))
                // A null text deletes the message, and the confirmed copy is flagged removed.
                assertTrue((chat.mutateMessage(direct.id, edited, null) as ChatMutationResult.Confirmed).message.removed)
            }
        }
    }
}
