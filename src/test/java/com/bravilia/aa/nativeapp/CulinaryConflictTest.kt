package com.bravilia.aa.nativeapp

import java.math.BigDecimal
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * In the started app: a checkpoint changed meanwhile on the server (from another
 * device of the account) opens the conflict dialog, where the seller keeps her value. Writes are sent
 * on production.example only; elsewhere the other device's write is refused.
 */
class CulinaryConflictTest : CulinaryEditorFlow() {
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
