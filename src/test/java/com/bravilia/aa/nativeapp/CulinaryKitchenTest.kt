/*
 * Drives SessionViewModel directly as the chef, without the UI. Both tests open the kitchen, close
 * the plan modal on the seeded day and wait for the plan, then read state through kitchen(), which
 * casts the current screen and throws if it is not Kitchen. The first test matches the morning
 * dish's weight against the store's shipment and opens its order history. The second opens a
 * pending weight proposal, sees approval refused both through the model and through a direct
 * submit, and finds the history still pending.
 */
package com.bravilia.aa.nativeapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Against the stand-in: the chef's production plan of a seeded day with a dish's
 * order history, its weight proposal and history (writes are the kitchen server's only, so here
 * they end in the code's refusal).
 */
@RunWith(AndroidJUnit4::class)
class CulinaryKitchenTest {
    private fun kitchen(model: SessionViewModel) = model.mutableScreen.value as SessionScreen.Kitchen

    @Test
    fun chefSeesTheDaysPlanAndADishsOrderHistory() {
        val model = signedInModel("nash_chef", "nash-pass")
        model.openKitchen()
        // The day passed here is the one the wait below expects the loaded plan to carry.
        model.closeKitchenPlanModal(seeded("2026-12-15"))
        awaitIdled { kitchen(model).let { it.day == seeded("2026-12-15") && it.plan != null && !it.loading } }
        val morning = kitchen(model).plan!!.slots.getValue(KitchenPeriod.Morning)
        // single() fails unless the morning slot holds exactly one dish.
        val borscht = morning.dishes.single()
        // N01's shipment is read, not assumed: on production.example CulinaryCheckpointTest's chef changes it (N02's is 0).
        val n01 = runBlocking { model.culinary.freshStore(kitchen(model).home.session, seeded("2026-12-15"), "N01") }!!
            .dishes.first { it.id == "2001" }.shipmentBadges.getValue(CulinarySlot.Noon).quantity!!
        // compareTo is used instead of equals so that values such as 2 and 2.0 count as equal
        // whatever their BigDecimal scale.
        assertEquals(0, n01.compareTo(borscht.weight))
        assertEquals(listOf("Nash on Lenin Square", "Nash Station"), borscht.shipments.map { it.store })
        assertEquals(2, morning.preorders.size)

        model.setKitchenPeriod(KitchenPeriod.Morning)
        model.openKitchenOrderHistory(borscht.id)
        // rows stays null until the history has loaded.
        awaitIdled { kitchen(model).orderHistory?.rows != null }
        val history = kitchen(model).orderHistory!!
        assertEquals(borscht.name, history.title)
        // The seed's two changes come first; that chef's change, if made, follows them.
        assertEquals(listOf("3", "0.5"), history.rows!!.take(2).map { it.delta!!.stripTrailingZeros().toPlainString() })
    }

    @Test
    fun weightProposalIsShownAndItsApprovalRefusedOutsideTheKitchenServer() {
        val model = signedInModel("nash_chef", "nash-pass")
        model.openKitchen()
        model.closeKitchenPlanModal(seeded("2026-12-15"))
        awaitIdled { kitchen(model).let { it.day == seeded("2026-12-15") && it.plan != null && !it.loading } }
        model.setKitchenPeriod(KitchenPeriod.Afternoon)
        // The weight editor is read right away with no wait, so opening it sets the state
        // synchronously.
        model.openKitchenWeight("2002")
        val editor = kitchen(model).weightEditor!!
        assertEquals(KitchenWeightStatus.Pending, editor.change!!.status)
        // stripTrailingZeros is needed because BigDecimal equals is scale-sensitive: 2.50 would
        // not equal 2.5.
        assertEquals(BigDecimal("2.5"), editor.change!!.proposed.stripTrailingZeros())
        assertFalse(editor.mutable)
        model.submitKitchenWeight(KitchenWeightAction.Approve, "")
        // Identity (===) proves the model never replaced the editor state, so the refused approval
        // changed nothing on screen.
        assertTrue(kitchen(model).weightEditor === editor)

        val change = editor.change!!
        // The request is built from the pending change's own fields, which bypasses the editor's
        // mutable flag and reaches the API directly.
        val request = KitchenWeightRequest(change.id, change.day, change.period, change.product, KitchenWeightAction.Approve, change.previous, change.proposed)
        val receipt = runBlocking { model.kitchenWeights.submit(kitchen(model).home.session, request) }
        assertEquals(R.string.access_denied to true, receipt.error to receipt.denied)

        model.openKitchenWeightHistory()
        awaitIdled { kitchen(model).weightHistory?.rows != null }
        // The history still holds a single row, and it is Pending, so nothing was approved.
        assertEquals(listOf(KitchenWeightStatus.Pending), kitchen(model).weightHistory!!.rows!!.map { it.status })
    }
}
