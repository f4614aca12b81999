package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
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
    private val deviceZone = TimeZone.getDefault()

    @After
    fun restoreDeviceZone() = TimeZone.setDefault(deviceZone)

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
        // A device zone other than UTC whose clock now reads 03:00 to 03:59 (04:00 to 04:59 when
        // that zone would be UTC).
        val hours = Math.floorMod(3 - OffsetDateTime.now(ZoneOffset.UTC).hour, 24).let { if (it > 11) it - 24 else it }.takeIf { it != 0 } ?: 1
        val offset = ZoneOffset.ofHours(hours)
        TimeZone.setDefault(TimeZone.getTimeZone(offset))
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
        // The newest text's time (sent with a UTC offset) reads in the device's zone.
        val last = all.messages.last()
        compose.waitUntil(10_000) { idled { shows(OffsetDateTime.parse(last.sentAt).atZoneSameInstant(offset).format(DateTimeFormatter.ofPattern("HH:mm"))) } }
        // The stand-in's texts are days old or just sent, so the newest one is dated here: sent at
        // 23:00 yesterday and seen in the small hours, under 24 hours later, its day reads "Вчера".
        val lateYesterday = LocalDate.now(offset).minusDays(1).atTime(23, 0).atOffset(offset).toInstant().toString()
        compose.runOnIdle {
            val shown = model.mutableScreen.value as SessionScreen.Messenger
            model.mutableScreen.value = shown.copy(messages = shown.messages.dropLast(1) + shown.messages.last().copy(sentAt = lateYesterday))
        }
        compose.waitUntil(10_000) { idled { shows("Вчера") } }
        model.closeMessenger()
        assertEquals(null, messenger { it.conversation == null }.conversation)
        // The same time on the group's row in the chats list reads "вчера".
        compose.runOnIdle {
            val shown = model.mutableScreen.value as SessionScreen.Messenger
            model.mutableScreen.value = shown.copy(conversations = shown.conversations.map {
                if (it.id == group.id) it.copy(lastMessage = it.lastMessage!!.copy(sentAt = lateYesterday)) else it
            })
        }
        compose.waitUntil(10_000) { idled { compose.onAllNodes(hasText(group.title) and hasText("вчера")).fetchSemanticsNodes().isNotEmpty() } }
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
