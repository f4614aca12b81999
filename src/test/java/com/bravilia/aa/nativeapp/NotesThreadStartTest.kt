package com.bravilia.aa.nativeapp

import android.Manifest
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** From Home's Notes tile into note 1's thread (seeded with a photo and a product snapshot). */
abstract class NoteThreadFlow : NotesFlow() {
    protected val context: ArtAnalyticsApplication get() = ApplicationProvider.getApplicationContext()

    protected val verified get() = BuildConfig.PHP_API_BASE_URL.trim() == "https://platform.example"

    protected fun thread(until: (NoteThread) -> Boolean = { true }): NoteThread {
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Notes)?.thread?.let(until) == true } }
        return (model.mutableScreen.value as SessionScreen.Notes).thread!!
    }

    protected fun openMilkNote() {
        signIn("demo_manager", "demo-pass") as SessionScreen.Home
        tap(text(R.string.photo_send_notes))
        tap("Restock the milk shelf before the evening and send a photo of the front row.")
        thread { it.note == "1" && !it.loading }
    }

    protected fun tapDescribed(label: String) {
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() } }
        compose.onAllNodesWithContentDescription(label)[0].performClick()
    }
}

/** The note's photo card in its thread, and its product compared then and now. */
class NoteThreadAttachmentsStartTest : NoteThreadFlow() {
    @Test
    fun photoCardAndProductComparison() {
        openMilkNote()
        // The note's photo comes over the note media route, which only the loopback fixture
        // serves: the card stays, with its placeholder, under the photo's label.
        compose.waitUntil(30_000) {
            idled { compose.onAllNodesWithContentDescription(context.getString(R.string.messenger_photo_number, 1)).fetchSemanticsNodes().isNotEmpty() }
        }
        // The thread is a lazy list: the compare button composes once scrolled to.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text(R.string.notes_compare)))
        tap(text(R.string.notes_compare))
        val compared = thread { !it.openingProduct && (it.comparison != null || it.productError != null) }
        assertNotNull(compared.productError?.let(context::getString), compared.comparison)
        val comparison = compared.comparison!!
        assertEquals("1001", comparison.saved.getString("id"))
        model.closeNoteComparison()
        assertEquals(null, thread().comparison)
    }
}

/** A comment with a photo and a voice recording from the thread's composer. */
class NoteCommentMediaStartTest : NoteThreadFlow() {
    @Test
    fun photoCommentAndVoiceRecording() {
        openMilkNote()
        val image = File(context.cacheDir, "front-row.png")
        Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }
            .also { bitmap -> image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        model.addNoteCommentPhoto(Uri.fromFile(image))
        assertEquals(1, thread { it.photos.isNotEmpty() }.photos.size)

        // The microphone: recording starts and shows its bar; Robolectric's recorder writes no
        // sound, so finishing ends in the code's voice error and leaves no voice draft.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tapDescribed(context.getString(R.string.messenger_record_voice))
        thread { it.recordingSince != null }
        tapDescribed(context.getString(R.string.messenger_finish_recording))
        val stopped = thread { it.recordingSince == null && !it.voiceBusy }
        assertEquals(R.string.messenger_voice_error, stopped.mutationError)
        assertEquals(null, stopped.voice)

        model.editNoteComment("Front row done")
        tap(text(R.string.messenger_send))
        if (verified) {
            // With the signed chat session the photo goes up over the verified comment route.
            val sent = thread { !it.sending && it.photos.isEmpty() }
            assertTrue(sent.comments.any { it.text == "Front row done" && it.media.photos.size == 1 })
            // A tap on the comment's photo opens the thread's viewer; its send sheet hands the photo to a note draft.
            val photo = context.getString(R.string.messenger_photo_number, 1)
            compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Front row done"))
            compose.waitUntil(30_000) {
                idled { compose.onAllNodesWithContentDescription(photo).fetchSemanticsNodes().size > 1 }
                compose.onAllNodesWithContentDescription(photo).onLast().performClick()
                idled { (model.mutableScreen.value as SessionScreen.Notes).thread?.viewer != null }
            }
            tapDescribed(text(R.string.photo_send_internal))
            compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text(R.string.photo_send_notes)).fetchSemanticsNodes().isNotEmpty() } }
            compose.onAllNodesWithText(text(R.string.photo_send_notes)).onLast().performClick()
            compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.NoteDraft)?.form?.photos?.size == 1 } }
        } else {
            // Without it the comment is the notes REST call, refused outside the loopback fixture;
            // the photo stays in the composer.
            val refused = thread { !it.sending && it.sendError != null }
            assertEquals(R.string.access_denied, refused.sendError)
            assertEquals(1, refused.photos.size)
        }
    }
}

/**
 * Forward from the thread. The recipient directory is a loopback-fixture REST call, so the
 * sheet shows the code's refusal and offers the note to the user alone ("Себе"), sent over the socket.
 */
class NoteForwardStartTest : NoteThreadFlow() {
    @Test
    fun forwardToSelfAfterTheDirectoryIsRefused() {
        openMilkNote()
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text(R.string.notes_forward_title)))
        tap(text(R.string.notes_forward_title))
        val refused = thread { it.forward?.loading == false }.forward!!
        assertEquals(R.string.access_denied, refused.error)
        assertTrue(refused.selfSave)
        tap(text(R.string.notes_forward_self_send))
        val sent = thread { it.forward == null && it.forwardedCount != null }
        assertEquals(1, sent.forwardedCount)
    }
}

/**
 * From the thread's buttons, as demo_manager: on the director's task 7 (to him alone) decline
 * with a reason, take to work and complete, pin and unpin; on his own task 8 (its recipient done)
 * approve, then delete it. Tasks 7 and 8 are the stand-in seed's for this test alone.
 */
class NoteTaskActionsStartTest : NoteThreadFlow() {
    private fun note(id: String) = (model.mutableScreen.value as SessionScreen.Notes).page!!.items.first { it.id == id }

    private fun open(text: String, id: String) {
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
        tap(text)
        thread { it.note == id && !it.loading }
    }

    /** Taps [action] in the open thread's button row (the thread is a lazy list: scrolled to first). */
    private fun button(action: Int) {
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text(action)))
        compose.waitUntil(30_000) { idled { shows(text(action)) } }
        // The buttons sit in a row that scrolls sideways: clicked by their action, wherever the row stands.
        compose.onAllNodesWithText(text(action))[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Waits for the open thread's task change and the list's reload to end in [done]. */
    private fun changed(done: (AccountNote) -> Boolean) {
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Notes).let { !it.loading && it.thread?.taskChanging == false && done(note(it.id!!)) } } }
        assertEquals(null, thread().taskError)
    }

    @Test
    fun declineTakeCompletePinApproveDelete() {
        signIn("demo_manager", "demo-pass") as SessionScreen.Home
        tap(text(R.string.photo_send_notes))
        open("Count the egg trays in the back room.", "7")
        fun mine(note: AccountNote) = note.recipients.single { it.id == "103" }.status
        button(R.string.notes_action_take)
        changed { mine(it) == "in_progress" }
        button(R.string.notes_action_decline)
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("No egg trays delivered")
        compose.onAllNodesWithText(text(R.string.notes_action_decline)).onLast().performClick()
        changed { mine(it) == "pending" }
        button(R.string.notes_action_take)
        changed { mine(it) == "in_progress" }
        button(R.string.notes_action_complete)
        changed { mine(it) == "completed" }
        button(R.string.notes_pin)
        changed { it.pinned }
        button(R.string.notes_unpin)
        changed { !it.pinned }
        tap(text(R.string.back))

        open("Check the freezer repair report.", "8")
        button(R.string.notes_action_approve)
        changed { it.status == "approved" }
        button(R.string.action_delete)
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Notes).let { it.thread == null && it.page!!.items.none { note -> note.id == "8" } } } }
    }
}
