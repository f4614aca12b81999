package com.bravilia.aa.nativeapp

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test

/**
 * From the app's start (built for https://platform.example, see MessengerStartTest): the
 * direct chat's call button starts a call and draws the call screen; Dmitry Director answers from
 * his own account, the call connects (signalling only, no media) and its clock shows; a text sent
 * from the call's chat panel reaches him; the end button leaves the call. A tapped call notice
 * then opens the messenger with the invite, which the decline button turns down; a tapped chat
 * notice opens its conversation.
 */
class MessengerCallStartTest : MessengerFlow() {
    @Test
    fun callFromTheChatAndFromItsNotice() {
        if (!openDirectChat()) return
        // Dmitry Director's own calls (his account over the stand-in) answer the invite.
        val thread = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        val scope = CoroutineScope(thread)
        var director: MessengerCalls? = null
        scope.launch {
            withChat("demo_director", "102", "Dmitry Director") { chat, socket ->
                val calls = callsOf(scope, chat, socket).also { director = it }
                while (calls.state.value.incoming == null) delay(50)
                calls.answer()
                awaitCancellation()
            }
        }
        // The stand-in tells an invite only to sockets signed in when the call starts.
        compose.waitUntil(30_000) { director != null }
        tapDescribed(model.app.getString(R.string.messenger_call_dial_person, "Dmitry Director"))
        compose.waitUntil(30_000) { idled { model.messengerCalls.state.value.current?.connected == setOf("102") && shows("00:00") && !shows(text(R.string.messenger_call_waiting)) } }
        // The in-call chat: typed and sent from the panel, it reaches him.
        tapDescribed(text(R.string.messenger_call_chat))
        compose.onAllNodesWithContentDescription(text(R.string.messenger_call_chat_hint)).onLast().performTextInput("Слышно?")
        tapDescribed(text(R.string.messenger_call_send))
        compose.waitUntil(30_000) { idled { runBlocking(thread) { director?.state?.value?.current?.chat?.singleOrNull()?.text } == "Слышно?" } }
        compose.onAllNodesWithText("\uF762")[0].performClick()
        compose.waitUntil(30_000) { idled { model.messengerCalls.state.value.current == null } }
        scope.cancel()
        thread.close()

        // The tap's intent as MainActivity hands it on (onNewIntent).
        app.onActivity { model.openPushTarget(Intent(it, MainActivity::class.java).putExtra("type", "conference_invite").putExtra("roomId", "conf_notice")) }
        compose.waitUntil(30_000) { idled { model.messengerCalls.state.value.incoming?.room == "conf_notice" } }
        tapDescribed(text(R.string.messenger_call_decline))
        compose.waitUntil(30_000) { idled { model.messengerCalls.state.value.incoming == null } }
        // A tapped chat notice opens its conversation.
        app.onActivity { model.openPushTarget(Intent(it, MainActivity::class.java).putExtra("type", "chat_message").putExtra("conversation_id", "c-s01-team")) }
        messenger { it.conversation?.id == "c-s01-team" }
    }
}
