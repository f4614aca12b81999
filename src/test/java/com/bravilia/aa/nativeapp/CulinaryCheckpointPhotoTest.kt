/*
 * Drives the culinary editor through the composed UI as a seller of org nash. CulinaryEditorFlow
 * signs in, opens the culinary screen and offers the text, wait and tap helpers that both tests
 * build on. The photo test taps take-photo, catches the camera intent Robolectric records, writes
 * a JPEG into the camera's cache file and returns RESULT_OK, then marks the photo up and confirms
 * an unusual stock. The no-delivery test taps its button at the noon slot. Both tests branch on
 * the api's permission checks, asserting the sent result where writes are allowed and the queued
 * draft or access_denied otherwise.
 */
package com.bravilia.aa.nativeapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.math.BigDecimal
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The culinary editor in the started app, as the seller of org nash opens it. */
abstract class CulinaryEditorFlow : SignInFlow() {
    protected val application get() = ApplicationProvider.getApplicationContext<ArtAnalyticsApplication>()
    protected fun culinary() = model.mutableScreen.value as SessionScreen.Culinary
    /**
     * Resolves a string resource with its format arguments, so the tests match the same localized
     * labels the UI draws.
     */
    protected fun text(id: Int, vararg args: Any) = application.getString(id, *args)
    protected fun waitFor(text: String) =
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }
    /** Dialog content may lie below Robolectric's small screen: clicked by its semantics action. */
    protected fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Returns the opened screen's store code. The assertion requires the afternoon control to
     * accept a capture at the current time, because the photo test records at that slot.
     */
    protected fun openCulinary(): String {
        signIn("nash_seller", "nash-pass") as SessionScreen.Home
        // Opened again while Home still shows: a quiet refresh of Home may put it back over the first opening.
        compose.waitUntil(60_000) { idled { model.mutableScreen.value.also { if (it is SessionScreen.Home) model.openCulinary() }.let { it is SessionScreen.Culinary && !it.loading } } }
        assertTrue(culinary().snapshot!!.controls(Date()).single { it.slot == CulinarySlot.Afternoon }.canCapture)
        return culinary().store!!
    }

    /** Where the code sends, the session's replayer sends the queue on its next wakeup (every 20 s). */
    protected fun sendQueue() {
        // Advancing the paused main looper by 21 seconds passes one 20-second wakeup of the
        // replayer; the queue count reaching zero then shows that the send finished.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        awaitIdled { culinary().queue.count == 0 }
    }
}

/**
 * In the started app: the seller takes a checkpoint's photo with the camera (the test does
 * the camera app's part), marks it up, enters a stock far above the checkpoint's usual one and confirms
 * it. Writes are sent on production.example only; elsewhere the draft stays queued.
 */
class CulinaryCheckpointPhotoTest : CulinaryEditorFlow() {
    /**
     * Robolectric records activities the app starts instead of launching them; nextStartedActivity
     * takes the next one or gives null when none is pending, so the caller polls it.
     */
    private fun nextStarted(): Intent? {
        var next: Intent? = null
        app.onActivity { next = shadowOf(it).nextStartedActivity }
        return next
    }

    @Test
    fun photoIsTakenMarkedUpAndAnUnusualStockConfirmed() {
        openCulinary()
        val usual = culinary().snapshot!!.dishes.single { it.id == "2001" }.stockHistory.getValue(CulinarySlot.Afternoon)
        model.openCulinaryEditor("2001", CulinarySlot.Afternoon)
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        waitFor(text(R.string.culinary_take_photo))
        tap(text(R.string.culinary_take_photo))
        var camera: Intent? = null
        compose.waitUntil(15_000) { idled { nextStarted()?.also { camera = it } != null } }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera!!.action)
        // The app's capture target is the only file in culinary-camera. The test writes a 320x240
        // orange JPEG there in the camera app's place, and single() fails if the app left no file
        // or several.
        File(application.cacheDir, "culinary-camera").listFiles()!!.single().outputStream().use { out ->
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
        // Delivers the camera result to the activity, which lets the editor pick up the written
        // file as its capture.
        app.onActivity { shadowOf(it).receiveResult(camera, Activity.RESULT_OK, Intent()) }
        compose.waitUntil(30_000) { idled { culinary().editor?.capture != null } }
        val taken = culinary().editor!!.capture!!
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription(text(R.string.culinary_photo_preview)).fetchSemanticsNodes().isNotEmpty() } }

        tap(text(R.string.culinary_photo_markup))
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription(text(R.string.culinary_markup_area)).fetchSemanticsNodes().isNotEmpty() } }
        compose.onAllNodesWithContentDescription(text(R.string.culinary_markup_area)).onFirst()
            .performTouchInput { swipe(center - Offset(60f, 20f), center + Offset(60f, 20f), 300) }
        tap(text(R.string.culinary_markup_done))
        // Markup produces a new capture, so the wait ends when the capture differs from the one
        // taken; the id check confirms it is a new image.
        compose.waitUntil(30_000) { idled { culinary().editor?.capture?.let { it != taken } == true } }
        assertNotEquals(taken.id, culinary().editor!!.capture!!.id)

        // For example, a usual stock of 2 gives 2×5+1=11, typed as "11". stripTrailingZeros and
        // toPlainString keep out a trailing fraction or an exponent, so the confirmation text
        // matches.
        val stock = usual.multiply(BigDecimal(5)).add(BigDecimal.ONE).stripTrailingZeros().toPlainString()
        compose.onNode(hasSetTextAction() and hasText(text(R.string.culinary_editor_stock_hint))).performTextInput(stock)
        tap(text(R.string.culinary_editor_save))
        val question = text(R.string.culinary_editor_confirm_stock, stock)
        waitFor(question)
        // The save button is matched under an ancestor that also holds the question, so the click
        // reaches the confirmation dialog's button and not the editor's.
        compose.onNode(hasText(text(R.string.culinary_editor_save)) and hasAnyAncestor(hasAnyDescendant(hasText(question)))).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { idled { culinary().editor == null } }
        if (model.api.canSubmitCulinaryReport(culinary().home.session)) {
            sendQueue()
            val check = culinary().snapshot!!.checks.last { it.product == "2001" && it.slot == CulinarySlot.Afternoon }
            assertEquals(0, BigDecimal(stock).compareTo(check.stock))
            assertTrue(trustedCulinaryUpload(check.photo!!, "nash"))
        } else {
            val draft = culinary().drafts.single { it.product == "2001" && it.slot == CulinarySlot.Afternoon.wire }
            // The draft keeps the stock as the typed string, and confirmedStock is true after the
            // confirmation dialog.
            assertEquals(stock to true, draft.stock to draft.confirmedStock)
            assertTrue(draft.localPhoto != null)
        }
    }
}

/** In the started app: the seller taps "no delivery" at a checkpoint; the stand-in's overview says it supports it. */
class CulinaryNoDeliveryTest : CulinaryEditorFlow() {
    @Test
    fun noDeliveryIsTappedWhereTheCodeAllows() {
        openCulinary()
        model.openCulinaryEditor("2001", CulinarySlot.Noon)
        waitFor(text(R.string.culinary_no_delivery))
        tap(text(R.string.culinary_no_delivery))
        compose.waitUntil(30_000) { idled { culinary().editor?.saving != true } }
        if (model.api.canMarkCulinaryNoDelivery(culinary().home.session, true)) {
            assertEquals(null, culinary().editor)
            assertTrue(culinary().snapshot!!.checks.single { it.product == "2001" && it.slot == CulinarySlot.Noon }.noDelivery)
        } else {
            assertEquals(R.string.access_denied, culinary().editor!!.message)
        }
    }
}
