package com.bravilia.aa.nativeapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Against the stand-in: the root lists a day's preorders and creates one for the first
 * day open to preorders. The new preorder is queued as a draft and sent (culinary/preorders) where
 * the code allows culinary writes (org nash on production.example); elsewhere it stays queued, the
 * code's refusal.
 */
@RunWith(AndroidJUnit4::class)
class CulinaryPreordersTest {
    private fun preorders(model: SessionViewModel) = (model.mutableScreen.value as SessionScreen.Culinary).preorders!!

    @Test
    fun preordersAreListedByDayAndANewOneIsQueued() {
        val model = signedInModel("nash_root", "nash-pass")
        model.openCulinary()
        awaitIdled { (model.mutableScreen.value as SessionScreen.Culinary).loading == false }
        model.setCulinaryDay(seeded("2026-12-15"))
        awaitIdled { (model.mutableScreen.value as SessionScreen.Culinary).let { !it.loading && it.day == seeded("2026-12-15") } }
        model.openCulinaryPreorders()
        awaitIdled { !preorders(model).loading }
        val rows = preorders(model).board!!.rows
        assertEquals(listOf("1.5", "2", "1", "4"), rows.map { it.weight.toPlainString() })
        assertEquals(listOf(false, false, false, true), rows.map { it.cancelled })

        val day = firstCulinaryPreorderDay()
        model.setCulinaryPreorderDay(day)
        awaitIdled { preorders(model).let { !it.loading && it.day == day } }
        // Other classes of the run may have sent preorders of this day to the one stand-in.
        val before = preorders(model).board!!.rows.map { it.id }
        model.openCulinaryPreorderEditor()
        val form = preorders(model).editor!!.initial
        model.saveCulinaryPreorder(form.copy(store = "N01", dish = "2002", weight = "2,5", note = "Банкет"))
        awaitIdled { preorders(model).editor == null }
        val session = (model.mutableScreen.value as SessionScreen.Culinary).home.session
        if (model.api.canSubmitCulinaryPreorders(session)) {
            // The session's replayer (ScreenWatcher) sends the queue on its next wakeup (every 20 s).
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21))
            awaitIdled { preorders(model).drafts.isEmpty() }
            assertEquals(listOf("2.5"), preorders(model).board!!.rows.filter { it.id !in before }.map { it.weight.toPlainString() })
        } else {
            val draft = preorders(model).drafts.single()
            assertEquals(listOf("N01", "2002", "2.5", "Банкет"), listOf(draft.storeCode, draft.productId, draft.weight, draft.note))
        }
    }
}
