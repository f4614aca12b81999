package com.bravilia.aa.nativeapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.math.BigDecimal
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Job A7.2 against the stand-in: the seller records today's stock of a dish at an open control
 * point. It is saved as a draft and queued, and sent (culinary/save) where the code allows culinary
 * writes (org nash on production.example); elsewhere it stays queued, the code's refusal.
 */
@RunWith(AndroidJUnit4::class)
class CulinaryCheckpointTest {
    private fun culinary(model: SessionViewModel) = model.mutableScreen.value as SessionScreen.Culinary

    @Test
    fun stockIsSavedAsADraftAndSentWhereTheCodeAllows() {
        val model = signedInModel("nash_seller", "nash-pass")
        model.openCulinary()
        awaitIdled { !culinary(model).loading }
        val slot = culinary(model).snapshot!!.controls(Date()).first { it.canCapture && it.slot.stockRequired }.slot
        model.openCulinaryEditor("2002", slot)
        assertEquals("2002", culinary(model).editor!!.dish.id)
        model.saveCulinaryCheckpoint("3,5")
        awaitIdled { culinary(model).editor == null }
        val session = culinary(model).home.session
        if (model.api.canSubmitCulinaryReport(session)) {
            runBlocking { model.replayCulinaryDrafts(session) }
            awaitIdled { culinary(model).queue.count == 0 }
            assertEquals(BigDecimal("3.5"), culinary(model).snapshot!!.checks.last { it.product == "2002" && it.slot == slot }.stock)
        } else {
            val draft = culinary(model).drafts.single()
            assertEquals("3.5" to slot.wire, draft.stock to draft.slot)
            assertEquals(1, culinary(model).queue.count)
        }
    }
}
