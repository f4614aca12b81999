package com.bravilia.aa.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test

/** In the started app: the Home kitchen badge, the kitchen plan, a dish's shipments, its weight and order history. */
class KitchenShownTest : SignInFlow() {
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }

    @Test
    fun kitchenPlanIsShown() {
        val home = signIn("nash_chef", "nash-pass") as SessionScreen.Home
        // The activity starts the Home kitchen badge: the seed's one pending weight change, today's periods.
        compose.waitUntil(30_000) { idled { model.kitchenHome.value.session === home.session } }
        assertEquals(1 to culinaryDay(), model.kitchenHome.value.let { it.pending to it.shipments!!.day })
        assertEquals(KitchenPeriod.entries.toSet(), model.kitchenHome.value.shipments!!.periods.keys)
        model.openKitchen()
        model.closeKitchenPlanModal(seeded("2026-12-15"))
        model.setKitchenPeriod(KitchenPeriod.Morning)
        for (text in listOf(seeded("15.12.2026"), "Borscht, portion")) waitFor(text)
        compose.onAllNodesWithText("Borscht, portion").onFirst().performClick()
        waitFor("Nash Station")
        // The seed's order of the dish was changed that day: its weight's tap opens the order history.
        val weight = (model.mutableScreen.value as SessionScreen.Kitchen).plan!!.slots.getValue(KitchenPeriod.Morning).dishes.single().weight
        compose.onAllNodesWithText(ApplicationProvider.getApplicationContext<ArtAnalyticsApplication>().getString(R.string.culinary_quantity, culinaryWeight(weight)))
            .onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("История заказа")
        model.closeKitchenOrderHistory()
        model.setKitchenPeriod(KitchenPeriod.Afternoon)
        model.openKitchenWeight("2002")
        waitFor("Предложение веса")
    }
}
