package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * From the app's start: Home's messenger tile, the screen's tabs with unread counts
 * and presence, then a conversation opened from its row, read page by page and marked read. The chat session is asked for
 * only on https://platform.example (-Dphp.api.base.url=https://platform.example); elsewhere the
 * code offers no messenger.
 */
class MessengerStartTest : NotesFlow() {
    private fun messenger(until: (SessionScreen.Messenger) -> Boolean): SessionScreen.Messenger {
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Messenger)?.let { !it.refreshing && until(it) } == true } }
        return model.mutableScreen.value as SessionScreen.Messenger
    }

    @Test
    fun chatsTabsAndAConversationFromHome() {
        val home = signIn("demo_manager", "demo-pass") as SessionScreen.Home
        if (BuildConfig.PHP_API_BASE_URL.trim() != "https://platform.example") {
            // Elsewhere sign-in hands out no chat session, and the code offers no messenger.
            assertTrue(!model.messengerAvailable(home.session))
            return
        }
        tap(text(R.string.messenger))
        val chats = messenger { it.conversations.isNotEmpty() }
        val group = chats.conversations.single { it.id == "c-s01-team" }
        assertTrue(group.unread > 0)
        // Presence arrives from the contacts snapshot the account socket's chat takes.
        messenger { it.presence.isNotEmpty() }
        // The avatars the chat holds (seeded for 102, 103, 105) come with the lists.
        assertTrue(messenger { it.avatars.isNotEmpty() }.avatars.containsKey("102"))
        tap(text(R.string.messenger_contacts))
        assertTrue(messenger { it.contacts.isNotEmpty() }.contacts.any { it.id == "102" })
        compose.waitUntil(30_000) { idled { shows("Dmitry Director") } }
        tap(text(R.string.messenger_communities))
        messenger { it.communities.isNotEmpty() }
        tap(text(R.string.messenger_chats))
        messenger { it.tab == MessengerTab.Chats }

        // The group's row on the screen opens it.
        tap(group.title)
        val newest = messenger { it.messages.isNotEmpty() && it.conversations.single { c -> c.id == group.id }.unread == 0 }
        compose.waitUntil(30_000) { idled { shows(newest.messages.last().text!!) } }
        assertEquals(AccountChat.PageSize, newest.messages.size)
        assertTrue(newest.hasOlder)
        model.loadOlderMessengerMessages()
        val all = messenger { it.messages.size > AccountChat.PageSize }
        assertEquals(newest.messages, all.messages.takeLast(newest.messages.size))
        model.closeMessenger()
        assertEquals(null, messenger { it.conversation == null }.conversation)
        // Two texts in a row from the director: only the newer one carries his avatar, yet both
        // bubbles line up.
        val direct = chats.conversations.single { it.id == "c-direct-102-103" }
        runBlocking {
            withChat("demo_director", "102", "Dmitry Director") { director, _ ->
                // Lets the chat start serving its socket before the first send.
                yield()
                listOf("Витрина готова", "Ценники обновлены").forEach {
                    director.sendText(PendingChatText("demo", UUID.randomUUID().toString(), direct.id, it, null, null, 0)) as ChatTextDelivery.Confirmed
                }
            }
        }
        tap(direct.title)
        compose.waitUntil(30_000) { idled { shows("Витрина готова") && shows("Ценники обновлены") } }
        assertEquals(
            compose.onNodeWithText("Витрина готова").getBoundsInRoot().left,
            compose.onNodeWithText("Ценники обновлены").getBoundsInRoot().left,
        )
        model.closeMessenger()
        messenger { it.conversation == null }
        model.closeMessenger()
        assertTrue(model.mutableScreen.value is SessionScreen.Home)
    }
}
