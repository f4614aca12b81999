/*
 * Exercises the culinary flows through SessionViewModel calls, with no UI. Each test signs in its
 * own model, opens the culinary screen, waits with awaitIdled for loading to end and then acts.
 * The seller records a stock with a photo and marks a slot "no delivery"; the chef changes a noon
 * shipment for a seeded day and store. Each test branches on the api's permission check, asserting
 * the sent or saved result where writes are allowed and the queued draft or access_denied where
 * they are not.
 */
package com.bravilia.aa.nativeapp

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.math.BigDecimal
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Against the stand-in: the seller records today's stock of a dish at an open control
 * point with a photo (saved as a draft and queued, then sent with culinary/photo and culinary/save) and marks a slot "no delivery";
 * the chef changes a shipment (culinary/shipments). Writes are org nash's on production.example
 * only; elsewhere they end in the code's refusal (the draft stays queued, the others are denied).
 */
@RunWith(AndroidJUnit4::class)
class CulinaryCheckpointTest {
    private fun culinary(model: SessionViewModel) = model.mutableScreen.value as SessionScreen.Culinary

    @Test
    fun stockIsSavedAsADraftAndSentWhereTheCodeAllows() {
        val model = signedInModel("nash_seller", "nash-pass")
        model.openCulinary()
        awaitIdled { !culinary(model).loading }
        // Picks the first control that is open for capture at the current time and whose slot
        // needs a stock, so the test follows the clock rather than a fixed slot.
        val slot = culinary(model).snapshot!!.controls(Date()).first { it.canCapture && it.slot.stockRequired }.slot
        model.openCulinaryEditor("2002", slot)
        assertEquals("2002", culinary(model).editor!!.dish.id)
        val shot = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "dish.jpg")
        shot.outputStream().use { out ->
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
        model.takeCulinaryPhoto(shot)
        awaitIdled { culinary(model).editor?.capture != null }
        // The stock is typed with a decimal comma; the assertions show it stored as 3.5, as a
        // BigDecimal once sent and as the string "3.5" in the draft.
        model.saveCulinaryCheckpoint("3,5")
        // The editor closes once the draft is saved and queued, in both branches below.
        awaitIdled { culinary(model).editor == null }
        val session = culinary(model).home.session
        if (model.api.canSubmitCulinaryReport(session)) {
            // The session's replayer (ScreenWatcher) sends the queue on its next wakeup (every 20 s).
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21))
            awaitIdled { culinary(model).queue.count == 0 }
            val check = culinary(model).snapshot!!.checks.last { it.product == "2002" && it.slot == slot }
            assertEquals(BigDecimal("3.5"), check.stock)
            assertTrue(trustedCulinaryUpload(check.photo!!, "nash"))
        } else {
            val draft = culinary(model).drafts.single()
            assertEquals("3.5" to slot.wire, draft.stock to draft.slot)
            assertTrue(draft.localPhoto != null)
            assertEquals(1, culinary(model).queue.count)
        }
    }

    @Test
    fun noDeliveryIsMarkedWhereTheCodeAllows() {
        val model = signedInModel("nash_seller", "nash-pass")
        model.openCulinary()
        awaitIdled { !culinary(model).loading }
        model.openCulinaryEditor("2001", CulinarySlot.Noon)
        model.markCulinaryNoDelivery(true)
        awaitIdled { culinary(model).editor?.saving != true }
        val shown = culinary(model)
        // The permission check also depends on the snapshot's noDeliverySupported flag, not only
        // on the session.
        if (model.api.canMarkCulinaryNoDelivery(shown.home.session, shown.snapshot!!.noDeliverySupported)) {
            assertEquals(null, shown.editor)
            assertEquals(true, shown.snapshot!!.checks.single { it.product == "2001" && it.slot == CulinarySlot.Noon }.noDelivery)
        } else {
            assertEquals(R.string.access_denied, shown.editor!!.message)
        }
    }

    @Test
    fun shipmentIsChangedWhereTheCodeAllows() {
        val model = signedInModel("nash_chef", "nash-pass")
        model.openCulinary()
        awaitIdled { !culinary(model).loading }
        // The badge assertion expects a seeded quantity, so the day and the store are fixed first;
        // each change reloads the screen and is awaited separately.
        model.setCulinaryDay(seeded("2026-12-15"))
        awaitIdled { culinary(model).let { !it.loading && it.day == seeded("2026-12-15") } }
        model.selectCulinaryStore("N01")
        awaitIdled { culinary(model).let { !it.loading && it.store == "N01" } }
        // Re-reads the screen on every call, so the value reflects the snapshot after a reload.
        fun noon() = culinary(model).snapshot!!.dishes.first { it.id == "2001" }.shipmentBadges.getValue(CulinarySlot.Noon)
        assertEquals(BigDecimal("3.5"), noon().quantity)
        model.openCulinaryShipment("2001", CulinarySlot.Noon)
        model.saveCulinaryShipment("4")
        awaitIdled { culinary(model).shipmentEditor?.saving != true }
        if (model.api.canSubmitCulinaryReport(culinary(model).home.session)) {
            // Waits for the editor to close and a reload to finish with the noon quantity at 4;
            // compareTo ignores scale, so both 4 and 4.00 match.
            awaitIdled { culinary(model).let { it.shipmentEditor == null && !it.loading && !it.refreshing && noon().quantity?.compareTo(BigDecimal("4")) == 0 } }
        } else {
            assertEquals(R.string.access_denied, culinary(model).shipmentEditor!!.error)
        }
    }
}
