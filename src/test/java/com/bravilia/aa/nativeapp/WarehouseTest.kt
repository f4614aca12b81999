package com.bravilia.aa.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Against the stand-in: warehouse picking from Home's tile. */
@RunWith(AndroidJUnit4::class)
class WarehouseTest : SignInFlow() {
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun warehouse() = model.mutableScreen.value as SessionScreen.Warehouse
    private fun item(id: String) = warehouse().snapshot.items.first { it.id == id }
    private fun settled(id: String, collected: Boolean) =
        idled { warehouse().snapshot.pending.isEmpty() && item(id).collected == collected && !warehouse().refreshing }

    /** The stand-in stops for [seconds] (its outage route closes every connection), then is back by itself. */
    private fun stopStandIn(seconds: Int) {
        URL("${BuildConfig.PHP_API_BASE_URL.trimEnd('/')}/index.php?route=standin/outage&seconds=$seconds").openStream().close()
        Thread.sleep(600)
    }

    @Test
    fun managerPicksAStoreQueuesWhileTheServerIsAwayAndResolvesAConflict() {
        assertTrue(signIn("demo_manager", "demo-pass") is SessionScreen.Home)
        compose.waitUntil(15_000) { idled { shows("Склад") } }
        // Home's tiles sit in a scrolling column.
        compose.onNodeWithText("Склад").performScrollTo().performClick()
        compose.waitUntil(15_000) { idled { shows("Central, 1 Main Street") } }
        // The overview's summary counts the items of every store: four to collect, none collected.
        assertTrue(shows("0%") && compose.onAllNodesWithText("4").fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText("Central, 1 Main Street").performClick()
        compose.waitUntil(15_000) { idled { shows("К сборке (3)") && shows("Собрано (0)") } }

        // Search, then mark the one item found as collected.
        compose.onNode(hasSetTextAction()).performTextInput("bread")
        compose.waitUntil(5_000) { idled { shows("Rye bread") && !shows("Apples, kg") } }
        compose.onNodeWithText("Собрано").performScrollTo().performClick()
        compose.waitUntil(15_000) { settled("w3", true) }
        assertEquals(2L, item("w3").version)
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.waitUntil(5_000) { idled { shows("К сборке (2)") && shows("Собрано (1)") } }

        // With the server away the mark stays queued on the device; the queue's replay wakeup (every 20 s) sends it.
        stopStandIn(4)
        model.setCollected("w1", true)
        compose.waitUntil(15_000) { idled { shows("Изменения сохранены и будут отправлены позже") } }
        assertTrue(warehouse().snapshot.pending.getValue("w1").desired)
        Thread.sleep(4_000)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21))
        compose.waitUntil(15_000) { settled("w1", true) }

        // Someone else changed w2 meanwhile: the mark conflicts, and resolving sends it again on the new version.
        val other = runBlocking { model.api.login("demo_director", "demo-pass") }
        val theirs = item("w2")
        runBlocking { model.api.savePicking(other, theirs, PickingPending(theirs.scope, "w2", false, 1, "other", false, theirs.version)) }
        model.setCollected("w2", true)
        compose.waitUntil(15_000) { idled { shows("Есть конфликты изменений, обновите список") } }
        // The quick search panel floats over the action's place on the test's small screen: its click action is used.
        compose.onNodeWithContentDescription("Разрешить конфликты").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { settled("w2", true) }
        assertEquals(3L, item("w2").version)
    }
}
