package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * From the app's start (built for https://platform.example, see MessengerStartTest):
 * a contact's row opens a direct chat; a text typed in the composer goes through the outbox to the
 * server and shows confirmed; a reply, an edit and a delete follow; the emoji picker
 * inserts into the composer.
 */
class MessengerSendTest : MessengerFlow() {
    @Test
    fun directChatSendReplyEditDelete() {
        if (!openDirectChat()) return
        val direct = messenger { it.conversation?.type == "direct" && !it.loading }.conversation!!
        assertEquals("102", direct.directContactId)

        compose.onNodeWithContentDescription(text(R.string.messenger_text)).performTextInput("Привет из теста")
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescriptionExists(text(R.string.messenger_send)) } }
        compose.onNodeWithContentDescription(text(R.string.messenger_send)).performClick()
        val sent = messenger { s -> s.messages.any { it.text == "Привет из теста" } && s.pending.isEmpty() }
            .messages.single { it.text == "Привет из теста" }
        assertEquals("", messenger { true }.composer.text)
        assertTrue(model.lastTypingSent != 0L)

        // A reply carries the replied message's preview as its quote.
        assertTrue(model.replyToChatMessage(sent))
        model.setChatComposer(androidx.compose.ui.text.input.TextFieldValue("Ответ"))
        model.sendChatMessage()
        val reply = messenger { s -> s.messages.any { it.text == "Ответ" } }.messages.single { it.text == "Ответ" }
        assertEquals(sent.id, reply.replyId)

        model.changeChatMessage(sent, "Привет, исправлено")
        messenger { s -> !s.mutatingMessage && s.messages.any { it.id == sent.id && it.text == "Привет, исправлено" } }
        model.changeChatMessage(reply, null)
        messenger { s -> !s.mutatingMessage && s.messages.any { it.id == reply.id && it.removed } }

        // The composer's emoji picker inserts the tapped emoji.
        compose.onNodeWithContentDescription(text(R.string.messenger_emoji)).performClick()
        tap("😁")
        assertEquals("😁", messenger { it.composer.text.isNotEmpty() }.composer.text)
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithContentDescriptionExists(label: String) =
        onAllNodes(androidx.compose.ui.test.hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty()
}

/** Signs in as demo_manager and opens the direct chat with Dmitry Director from Home's tile; without the chat session, checks that the code offers no messenger. */
abstract class MessengerFlow : NotesFlow() {
    protected fun messenger(until: (SessionScreen.Messenger) -> Boolean): SessionScreen.Messenger {
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Messenger)?.let { !it.refreshing && until(it) } == true } }
        return model.mutableScreen.value as SessionScreen.Messenger
    }

    protected fun tapDescribed(label: String) {
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() } }
        // The call screen is drawn over the messenger, whose composer shares some labels: the last node is the call's.
        compose.onAllNodesWithContentDescription(label).onLast().performClick()
    }

    protected fun openDirectChat(): Boolean {
        val home = signIn("demo_manager", "demo-pass") as SessionScreen.Home
        if (BuildConfig.PHP_API_BASE_URL.trim() != "https://platform.example") {
            assertTrue(!model.messengerAvailable(home.session))
            return false
        }
        tap(text(R.string.messenger))
        tap(text(R.string.messenger_contacts))
        tap("Dmitry Director")
        messenger { it.conversation?.type == "direct" && !it.loading }
        return true
    }
}
