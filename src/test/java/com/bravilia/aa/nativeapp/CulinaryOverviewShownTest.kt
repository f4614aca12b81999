/*
 * Two UI tests on the culinary day screen. As the seller, the first waits for the seeded date,
 * both dish names and the "Предзаказы" entry, then opens the header search and types "cutlet" to
 * filter the list. As the chef, the second opens a 2 kg shipment badge in store N01, replaces the
 * weight with "4,25" and applies it. Whether the save lands or ends in access_denied follows
 * canSubmitCulinaryReport for the session.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

/** In the started app: the day overview draws the date strip and the store's dishes; the header's search filters them. */
class CulinaryOverviewShownTest : SignInFlow() {
    @Test
    fun dayOverviewIsShown() {
        signIn("nash_seller", "nash-pass") as SessionScreen.Home
        model.openCulinary()
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Culinary)?.loading == false } }
        model.setCulinaryDay(seeded("2026-12-15"))
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Culinary).let { !it.loading && it.day == seeded("2026-12-15") } } }
        // Only presence is checked, with up to 30 s per text.
        for (text in listOf(seeded("15.12.2026"), "Borscht, portion", "Chicken cutlet", "Предзаказы")) {
            compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }
        }
        compose.onNodeWithContentDescription("Поиск").performClick()
        // The search field can only be found by its content description after the search button
        // has been tapped.
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription("Название, артикул или штрихкод").fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithContentDescription("Название, артикул или штрихкод").performTextInput("cutlet")
        // The filter is checked both ways, borscht gone and the cutlet still drawn, so an emptied
        // list would also fail.
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText("Borscht, portion").fetchSemanticsNodes().isEmpty() } }
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText("Chicken cutlet").fetchSemanticsNodes().isNotEmpty() } }
    }
}

/** In the started app: the chef taps a dish's shipment badge and enters a weight with a decimal comma. */
class CulinaryShipmentShownTest : SignInFlow() {
    @Test
    fun shipmentWeightWithACommaIsSaved() {
        signIn("nash_chef", "nash-pass") as SessionScreen.Home
        model.openCulinary()
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Culinary)?.loading == false } }
        model.setCulinaryDay(seeded("2026-12-15"))
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Culinary).let { !it.loading && it.day == seeded("2026-12-15") } } }
        model.selectCulinaryStore("N01")
        // Both local functions re-read the screen on each call. evening() yields dish 2002's
        // Evening shipment quantity, or null if any step on the way is missing.
        fun shown() = model.mutableScreen.value as SessionScreen.Culinary
        fun evening() = shown().snapshot?.dishes?.firstOrNull { it.id == "2002" }?.shipmentBadges?.get(CulinarySlot.Evening)?.quantity
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription("Отгрузка: 2 кг").fetchSemanticsNodes().isNotEmpty() } }
        // onFirst is used because several nodes may carry the same label.
        compose.onAllNodesWithContentDescription("Отгрузка: 2 кг").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription("Укажите вес отгрузки").fetchSemanticsNodes().isNotEmpty() } }
        // The whole field text is replaced. The decimal comma has to be read as 4.25, which the
        // success branch checks by numeric comparison.
        compose.onAllNodesWithContentDescription("Укажите вес отгрузки").onFirst().performTextReplacement("4,25")
        compose.onAllNodesWithText("Применить").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // saving != true also holds once the editor is gone, so the wait ends in both outcomes.
        compose.waitUntil(30_000) { idled { shown().shipmentEditor?.saving != true } }
        // The branch follows the API's own permission check for this session, because culinary
        // report writes are allowed only for some.
        if (model.api.canSubmitCulinaryReport(shown().home.session)) {
            // Success means the editor has closed, loading and refreshing have finished, and the
            // reloaded Evening quantity compares equal to 4.25.
            compose.waitUntil(30_000) { idled { shown().let { it.shipmentEditor == null && !it.loading && !it.refreshing } && evening()?.compareTo(BigDecimal("4.25")) == 0 } }
        } else {
            // On refusal the editor stays open with access_denied as its error.
            assertEquals(R.string.access_denied, shown().shipmentEditor!!.error)
        }
    }
}
