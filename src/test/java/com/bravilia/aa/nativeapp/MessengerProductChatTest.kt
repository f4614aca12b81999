package com.bravilia.aa.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * From the start: search, a product, its card's actions; the card's video chat opens the
 * messenger (its chats) for the card's account, and back leads Home. Without the chat session
 * (any address but https://platform.example) the card offers no video chat.
 */
class MessengerProductChatTest : CatalogScreensFlow() {
    private fun click(nodes: androidx.compose.ui.test.SemanticsNodeInteractionCollection) = nodes[0].performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun productCardsVideoChatOpensTheMessenger() = searching { model ->
        val context = ApplicationProvider.getApplicationContext<ArtAnalyticsApplication>()
        click(compose.onAllNodesWithText(product("1001").name))
        until { search()?.selected?.id == "1001" && drawn("12 · 3 д.") }
        val actions = context.getString(R.string.catalog_product_actions)
        until { compose.onAllNodesWithContentDescription(actions).fetchSemanticsNodes().isNotEmpty() }
        click(compose.onAllNodesWithContentDescription(actions))
        until { drawn(context.getString(R.string.catalog_product_photos)) }
        val videoChat = context.getString(R.string.catalog_product_video_chat)
        if (BuildConfig.PHP_API_BASE_URL.trim() != "https://platform.example") {
            assertFalse(drawn(videoChat))
            return@searching
        }
        click(compose.onAllNodesWithText(videoChat))
        until { (model.mutableScreen.value as? SessionScreen.Messenger)?.let { !it.refreshing && it.conversations.isNotEmpty() } == true }
        until { drawn(context.getString(R.string.messenger_contacts)) }
        model.closeMessenger()
        assertTrue(model.mutableScreen.value is SessionScreen.Home)
    }
}
