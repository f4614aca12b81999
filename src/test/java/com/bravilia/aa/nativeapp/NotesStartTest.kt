package com.bravilia.aa.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test

/** From the app's start: Home's tiles open the store tasks and the note editor. */
abstract class NotesFlow : SignInFlow() {
    protected fun text(id: Int): String = ApplicationProvider.getApplicationContext<ArtAnalyticsApplication>().getString(id)

    protected fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    protected fun tap(text: String) {
        compose.waitUntil(30_000) { idled { shows(text) } }
        val node = compose.onAllNodesWithText(text)[0]
        // Home's tiles sit in a scrolling column; the screens' header buttons do not.
        runCatching { node.performScrollTo() }
        node.performClick()
    }
}

/** The store tasks list and the creation form; their REST calls answer only the loopback fixture, so they end in the code's refusal. */
class StoreTasksStartTest : NotesFlow() {
    @Test
    fun storeTasksEndInTheCodesRefusal() {
        signIn("demo_seller", "demo-pass") as SessionScreen.Home
        tap(text(R.string.store_tasks))
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Tasks)?.message != null } }
        assertEquals(R.string.access_denied, (model.mutableScreen.value as SessionScreen.Tasks).message)
        compose.waitUntil(10_000) { idled { shows(text(R.string.access_denied)) } }
        // The creation form's stores and executors are fixture calls too.
        compose.onAllNodesWithText("+")[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Tasks)?.creation?.loading == false } }
        assertEquals(R.string.access_denied, (model.mutableScreen.value as SessionScreen.Tasks).creation!!.message)
    }
}

/** A note written in the editor; creating it is a notes REST call, refused outside the loopback fixture. */
class NoteDraftStartTest : NotesFlow() {
    @Test
    fun noteDraftSendEndsInTheCodesRefusal() {
        signIn("demo_manager", "demo-pass") as SessionScreen.Home
        tap(text(R.string.photo_send_notes))
        tap("+")
        compose.waitUntil(10_000) { idled { model.mutableScreen.value is SessionScreen.NoteDraft } }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Check the price tags")
        tap(text(R.string.messenger_send))
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.NoteDraft)?.message != null } }
        assertEquals(R.string.access_denied, (model.mutableScreen.value as SessionScreen.NoteDraft).message)
    }
}
