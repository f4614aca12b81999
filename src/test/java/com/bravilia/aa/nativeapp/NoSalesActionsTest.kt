package com.bravilia.aa.nativeapp

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** From the app's start: a position's actions copy and share its card's image and start a note with it; a swipe opens it in the catalog. */
class NoSalesActionsTest : NoSalesStoreFlow() {
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun longPressMilk() {
        // The card's image is recorded as it is drawn; Robolectric's window draws only when asked.
        app.onActivity { val view = it.window.decorView; view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))) }
        compose.onNodeWithText("Milk 3.2% 1 l").performTouchInput { longClick() }
    }

    @Test
    fun aPositionsCardIsCopiedAndNoted() {
        openCentralStore()
        compose.waitUntil(30_000) { idled { shows("Milk 3.2% 1 l") } }
        longPressMilk()
        compose.waitUntil(10_000) { idled { shows("Копировать изображение") } }
        compose.onNodeWithText("Копировать изображение").performClick()
        val clipboard = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(ClipboardManager::class.java)
        compose.waitUntil(10_000) { idled { clipboard.primaryClip != null } }
        // Share hands the card's image to the chooser.
        longPressMilk()
        compose.waitUntil(10_000) { idled { compose.onAllNodes(hasText("Поделиться") and isEnabled()).fetchSemanticsNodes().isNotEmpty() } }
        compose.onNode(hasText("Поделиться") and isEnabled()).performClick()
        var shared: Intent? = null
        compose.waitUntil(10_000) { idled { app.onActivity { shared = shadowOf(it).nextStartedActivity }; shared?.action == Intent.ACTION_CHOOSER } }
        assertEquals(Intent.ACTION_SEND, shared!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        longPressMilk()
        compose.waitUntil(10_000) { idled { shows("Заметка с карточкой") } }
        compose.onNodeWithText("Заметка с карточкой").performClick()
        val draft = await<SessionScreen.NoteDraft>()
        assertEquals(1, draft.form.photos.size)
        assertNotNull(draft.source as? SessionScreen.NoSales)
        // A swipe (its accessibility action "Товар") opens the position in the catalog; Back returns to the store.
        compose.runOnIdle { model.closeNoteDraft() }
        compose.waitUntil(10_000) { idled { shows("Milk 3.2% 1 l") } }
        compose.runOnIdle { compose.onNodeWithText("Milk 3.2% 1 l").fetchSemanticsNode().config[SemanticsActions.CustomActions].first { it.label == "Товар" }.action() }
        assertEquals("Milk 3.2% 1 l", await<SessionScreen.Search>().selected?.name)
        compose.runOnIdle { model.closeSearch() }
        assertEquals("S01", await<SessionScreen.NoSales>().store)
    }
}
