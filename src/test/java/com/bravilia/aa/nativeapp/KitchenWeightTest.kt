/*
 * Drives the kitchen weight flow. A push intent of type kitchen_weight_change opens the Kitchen
 * screen, and the test sets the seeded day and the Morning period. Where the API accepts weight
 * writes, the single Morning dish goes through three decisions: a proposal that is approved, then
 * a second proposal that is rejected. The weight history must then list both decisions for the
 * dish. decide is the shared step: it opens the editor, waits for the wanted button, acts, and
 * waits until the editor is gone. That closing is the sign that the write's reply came back. Where
 * writes are not accepted, the test only checks that the editor is read-only and stops.
 */
package com.bravilia.aa.nativeapp

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * From the start: a tapped kitchen_weight_change notice opens the kitchen; the chef proposes
 * a dish's weight, approves it, proposes again and rejects that, and reads the day's weight history.
 * Weight writes are the kitchen server's only (built for https://kitchen-api.example, CI's fourth
 * pass); elsewhere the editor opens read-only, the code's refusal.
 */
class KitchenWeightTest : SignInFlow() {
    /**
     * The cast throws if another screen is up, so it is used only after the Kitchen screen is
     * shown.
     */
    private fun kitchen() = model.mutableScreen.value as SessionScreen.Kitchen
    /**
     * single() fails unless the Morning slot holds exactly one dish.
     */
    private fun dish() = kitchen().plan!!.slots.getValue(KitchenPeriod.Morning).dishes.single()
    private fun text(id: Int, vararg args: Any) = ApplicationProvider.getApplicationContext<ArtAnalyticsApplication>().getString(id, *args)
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }
    /**
     * Taps the first of possibly several nodes with the text.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    /** Opens the dish's weight editor and waits for its [button]; waits for the write's reply after [act]. */
    private fun decide(button: Int, act: () -> Unit = { tap(text(button)) }) {
        // The editor is reopened on every call because each decision closes it.
        model.openKitchenWeight(dish().id)
        waitFor(text(button))
        act()
        compose.waitUntil(30_000) { idled { kitchen().weightEditor == null } }
    }

    @Test
    fun chefProposesApprovesAndRejectsAWeightAndReadsItsHistory() {
        val home = signIn("nash_chef", "nash-pass") as SessionScreen.Home
        // user_id is the signed-in profile's own id, so the notice is addressed to this account.
        model.openPushTarget(Intent().putExtra("type", "kitchen_weight_change").putExtra("org_code", "nash").putExtra("user_id", home.session.profile.id))
        compose.waitUntil(30_000) { idled { model.mutableScreen.value is SessionScreen.Kitchen } }
        model.closeKitchenPlanModal(seeded("2026-12-15"))
        model.setKitchenPeriod(KitchenPeriod.Morning)
        // Waits until the day, the loaded plan and the end of loading all hold before the dish is
        // read.
        compose.waitUntil(30_000) { idled { kitchen().let { it.day == seeded("2026-12-15") && it.plan != null && !it.loading } } }
        // No change is pending before the first proposal.
        assertNull(dish().change)
        // When writes are refused, the editor opens with mutable false and the test ends here.
        if (!model.api.canSubmitKitchenWeight(kitchen().home.session)) {
            model.openKitchenWeight(dish().id)
            assertFalse(kitchen().weightEditor!!.mutable)
            return
        }
        decide(R.string.kitchen_weight_propose) {
            // The comma decimal "4,5" is expected back as 4.5 below.
            compose.onAllNodesWithContentDescription(text(R.string.kitchen_weight_input)).onFirst().performTextInput("4,5")
            tap(text(R.string.kitchen_weight_propose))
        }
        // stripTrailingZeros makes equals ignore scale, so a stored 4.50 still matches 4.5.
        assertEquals(KitchenWeightStatus.Pending to BigDecimal("4.5"), dish().change!!.let { it.status to it.proposed.stripTrailingZeros() })
        decide(R.string.kitchen_weight_approve)
        assertNull(dish().change)
        // compareTo ignores scale, unlike BigDecimal.equals.
        assertEquals(0, dish().weight.compareTo(BigDecimal("4.5")))
        decide(R.string.kitchen_weight_propose) {
            compose.onAllNodesWithContentDescription(text(R.string.kitchen_weight_input)).onFirst().performTextInput("6")
            tap(text(R.string.kitchen_weight_propose))
        }
        decide(R.string.kitchen_weight_reject)
        assertNull(dish().change)
        // Rejecting leaves the approved 4.5 in place.
        assertEquals(0, dish().weight.compareTo(BigDecimal("4.5")))

        compose.onAllNodesWithContentDescription(text(R.string.kitchen_weight_history)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { idled { kitchen().weightHistory?.rows != null } }
        // The history can hold other products' rows, so only this dish's rows are kept.
        val rows = kitchen().weightHistory!!.rows!!.filter { it.product == dish().id }
        // Rows are expected in decision order: the approval, then the rejection.
        assertEquals(listOf(KitchenWeightStatus.Approved, KitchenWeightStatus.Rejected), rows.map { it.status })
        assertEquals(listOf("Natalia Chef", "Natalia Chef"), rows.map { it.decider })
        // The second row is the rejected proposal of 6.
        assertEquals(0, rows[1].proposed.compareTo(BigDecimal("6")))
        waitFor(text(R.string.kitchen_weight_proposer, "Natalia Chef"))
    }
}
