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
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.math.BigDecimal
import java.time.Duration
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Job A7.2 in the started app: the seller takes a checkpoint's photo with the camera (the test does
 * the camera app's part), marks it up, enters a stock far above the checkpoint's usual one and confirms
 * it; a checkpoint changed meanwhile on the server (from another device) opens the conflict dialog,
 * where the seller keeps her value. Writes are sent on production.example only; elsewhere the draft
 * stays queued and the other device's write is refused.
 */
class CulinaryCheckpointPhotoTest : SignInFlow() {
    private val application get() = ApplicationProvider.getApplicationContext<ArtAnalyticsApplication>()
    private fun culinary() = model.mutableScreen.value as SessionScreen.Culinary
    private fun text(id: Int, vararg args: Any) = application.getString(id, *args)
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    private fun openCulinary(): String {
        signIn("nash_seller", "nash-pass") as SessionScreen.Home
        model.openCulinary()
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Culinary)?.loading == false } }
        assertTrue(culinary().snapshot!!.controls(Date()).single { it.slot == CulinarySlot.Afternoon }.canCapture)
        return culinary().store!!
    }

    /** Where the code sends, the session's replayer sends the queue on its next wakeup (every 20 s). */
    private fun sendQueue() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        awaitIdled { culinary().queue.count == 0 }
    }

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
        File(application.cacheDir, "culinary-camera").listFiles()!!.single().outputStream().use { out ->
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
        app.onActivity { shadowOf(it).receiveResult(camera, Activity.RESULT_OK, Intent()) }
        compose.waitUntil(30_000) { idled { culinary().editor?.capture != null } }
        val taken = culinary().editor!!.capture!!
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription(text(R.string.culinary_photo_preview)).fetchSemanticsNodes().isNotEmpty() } }

        tap(text(R.string.culinary_photo_markup))
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription(text(R.string.culinary_markup_area)).fetchSemanticsNodes().isNotEmpty() } }
        compose.onAllNodesWithContentDescription(text(R.string.culinary_markup_area)).onFirst()
            .performTouchInput { swipe(center - Offset(60f, 20f), center + Offset(60f, 20f), 300) }
        tap(text(R.string.culinary_markup_done))
        compose.waitUntil(30_000) { idled { culinary().editor?.capture?.let { it != taken } == true } }
        assertNotEquals(taken.id, culinary().editor!!.capture!!.id)

        val stock = usual.multiply(BigDecimal(5)).add(BigDecimal.ONE).stripTrailingZeros().toPlainString()
        compose.onNode(hasSetTextAction() and hasText(text(R.string.culinary_editor_stock_hint))).performTextInput(stock)
        tap(text(R.string.culinary_editor_save))
        val question = text(R.string.culinary_editor_confirm_stock, stock)
        waitFor(question)
        compose.onNode(hasText(text(R.string.culinary_editor_save)) and hasAnyAncestor(hasAnyDescendant(hasText(question)))).performClick()
        compose.waitUntil(30_000) { idled { culinary().editor == null } }
        if (model.api.canSubmitCulinaryReport(culinary().home.session)) {
            sendQueue()
            val check = culinary().snapshot!!.checks.last { it.product == "2001" && it.slot == CulinarySlot.Afternoon }
            assertEquals(0, BigDecimal(stock).compareTo(check.stock))
            assertTrue(trustedCulinaryUpload(check.photo!!, "nash"))
        } else {
            val draft = culinary().drafts.single { it.product == "2001" && it.slot == CulinarySlot.Afternoon.wire }
            assertEquals(stock to true, draft.stock to draft.confirmedStock)
            assertTrue(draft.localPhoto != null)
        }
    }

    @Test
    fun aCheckpointChangedMeanwhileOpensTheConflictAndTheSellersValueIsKept() {
        val store = openCulinary()
        val session = culinary().home.session
        val record = culinary().snapshot!!.checks.lastOrNull { it.product == "2002" && it.slot == CulinarySlot.Afternoon }
        model.openCulinaryEditor("2002", CulinarySlot.Afternoon)
        // Another device of the account records the checkpoint first, over the version the editor opened.
        val other = CulinaryDraft("other", culinary().day, store, "2002", CulinarySlot.Afternoon.wire, record?.version ?: 0, record?.operation, UUID.randomUUID().toString(), System.currentTimeMillis(), "1.2", false)
        val written = runCatching { runBlocking { model.api.submitCulinary(session, CulinarySubmission(other, "", false)) } }
        if (!model.api.canSubmitCulinaryReport(session)) {
            assertEquals(AuthFailure.AccessDenied, (written.exceptionOrNull() as AuthException).reason)
            return
        }
        written.getOrThrow()
        model.saveCulinaryCheckpoint("2")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        awaitIdled { culinary().drafts.any { it.product == "2002" && it.slot == CulinarySlot.Afternoon.wire && it.state == CulinaryDraftStatus.Conflict } }
        model.openCulinaryEditor("2002", CulinarySlot.Afternoon)
        waitFor(text(R.string.culinary_conflict_title))
        waitFor(text(R.string.culinary_conflict_message, "2"))
        tap(text(R.string.culinary_conflict_keep))
        compose.waitUntil(30_000) { idled { culinary().conflict == null } }
        sendQueue()
        val check = culinary().snapshot!!.checks.last { it.product == "2002" && it.slot == CulinarySlot.Afternoon }
        assertEquals(0, BigDecimal("2").compareTo(check.stock))
    }
}
