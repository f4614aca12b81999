/*
 * callsOf builds one account's MessengerCalls and feeds it that account's socket call events.
 * MessengerCallTest then runs a direct call between two accounts: start, invite, answer, both
 * sides connected, one chat line, end. All work on MessengerCalls, including reading its state,
 * goes through one single-thread dispatcher, so both instances see their events in order. Polling
 * through until is bounded only by the outer 90-second timeout.
 */
package com.bravilia.aa.nativeapp

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A conference call between two accounts through MessengerCalls, signalling over the
 * stand-in with the WebRTC stand-in (no media): start, the incoming invite, answer, both peers
 * connected, the in-call chat, leave.
 */
/** The calls of one account, run on [scope]'s one thread and fed its socket's conf:* events as the live link feeds them. */
internal fun callsOf(scope: CoroutineScope, chat: AccountChat, socket: io.socket.client.Socket): MessengerCalls {
    // Robolectric's application serves as the context for both calls and settings.
    val context = ApplicationProvider.getApplicationContext<Application>()
    return MessengerCalls(context, scope, MobileSettingsStore(context)).also { calls ->
        ChatCallEventKind.entries.forEach { kind ->
            socket.on(kind.wire) { args ->
                ChatCallEvent.read(kind, args[0] as JSONObject, "demo")?.let { scope.launch { calls.receive(chat, it) } }
            }
        }
        // The instance is bound to the chat and set to foreground before it is returned.
        calls.bind(chat)
        calls.foreground(true)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessengerCallTest {
    /**
     * The single thread on which every MessengerCalls method and state read runs.
     */
    private val thread = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(thread)

    private suspend fun calls(chat: AccountChat, socket: io.socket.client.Socket) = withContext(thread) { callsOf(scope, chat, socket) }

    /**
     * Checks every 50 ms on the calls' thread and has no limit of its own.
     */
    private suspend fun until(check: () -> Boolean) {
        while (!withContext(thread) { check() }) delay(50)
    }

    @Test
    fun callIsSignalledAnsweredConnectedAndLeft() = runBlocking {
        withTimeout(90_000) {
            withChat("demo_manager", "103", "Maria Manager") { manager, managerSocket ->
                coroutineScope {
                    withChat("demo_director", "102", "Dmitry Director") { director, directorSocket ->
                        val caller = calls(manager, managerSocket)
                        val callee = calls(director, directorSocket)
                        // The direct chat with the contact whose id is "102"; a null here fails
                        // the test.
                        val conversation = manager.directChat(ChatContact("102", "Dmitry Director", null, true, "director", null, null))!!
                        withContext(thread) { caller.start(conversation) }
                        until { callee.state.value.incoming != null }
                        // The invite names the caller's id "103".
                        assertEquals("103", callee.state.value.incoming!!.member!!.id)
                        withContext(thread) { callee.answer() }
                        // Each side must see only the other's id as connected.
                        until { caller.state.value.current?.connected == setOf("102") && callee.state.value.current?.connected == setOf("103") }
                        withContext(thread) {
                            // The text is drafted first; send() then sends that draft.
                            callee.draft("Слышно?")
                            callee.send()
                        }
                        until { caller.state.value.current?.chat?.singleOrNull()?.text == "Слышно?" }
                        withContext(thread) { callee.end() }
                        // The callee's end must clear the caller's current call too.
                        until { caller.state.value.current == null }
                    }
                }
            }
        }
        // Cancels the scope's job, then closes the dispatcher so its executor thread stops.
        scope.coroutineContext[kotlinx.coroutines.Job]?.cancel()
        thread.close()
    }
}
