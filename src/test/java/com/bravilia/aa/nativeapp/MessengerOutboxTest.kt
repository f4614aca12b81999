package com.bravilia.aa.nativeapp

import androidx.compose.ui.text.input.TextFieldValue
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * A text sent while the stand-in is stopped (standin/outage) waits in the outbox
 * and goes out once the chat socket is back.
 */
class MessengerOutboxTest : MessengerFlow() {
    @Test
    fun queuedWhileStoppedSentWhenBack() {
        if (!openDirectChat()) return
        val chat = model.chatFor(messenger { true }.home.session)!!
        compose.waitUntil(30_000) { idled { chat.peer.value != null } }
        val outage = URL("${BuildConfig.PHP_API_BASE_URL.trim()}/index.php?route=standin/outage&seconds=8").openConnection() as HttpURLConnection
        assertEquals(200, outage.responseCode)
        outage.disconnect()
        compose.waitUntil(20_000) { idled { chat.peer.value == null } }

        model.setChatComposer(TextFieldValue("Из очереди"))
        model.sendChatMessage()
        messenger { s -> s.pending.any { it.content == "Из очереди" } }
        // Robolectric's paused main clock stands still, so the link's retry delay (on the main
        // thread) is let run by moving that clock on while waiting.
        compose.waitUntil(60_000) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            idled { (model.mutableScreen.value as? SessionScreen.Messenger)?.let { s -> s.pending.isEmpty() && s.messages.any { it.text == "Из очереди" } } == true }
        }
    }
}
