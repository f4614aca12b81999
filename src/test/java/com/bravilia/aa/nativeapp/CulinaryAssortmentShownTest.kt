/*
 * Clicks through the composed UI as the organization root: the administration's assortment
 * section, then its dish list, where it taps a dish. It then checks the screen's selection and
 * that closing returns to the administration.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** In the started app: the administration opens the dishes under control; a dish is ticked off. */
class CulinaryAssortmentShownTest : SignInFlow() {
    /**
     * Polls through idled until at least one node shows exactly this text, failing after 30
     * seconds.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }

    @Test
    fun assortmentIsShown() {
        signIn("nash_root", "nash-pass") as SessionScreen.Home
        model.openCulinaryAdministration()
        waitFor("Ассортимент")
        compose.onAllNodesWithText("Ассортимент").onFirst().performClick()
        waitFor("Открыть блюда")
        compose.onAllNodesWithText("Открыть блюда").onFirst().performClick()
        for (text in listOf("Borscht, portion", "Chicken cutlet")) waitFor(text)
        compose.onAllNodesWithText("Chicken cutlet").onFirst().performClick()
        // Both seeded dishes start selected, so tapping Chicken cutlet deselects it and leaves
        // only 2001.
        assertEquals(setOf("2001"), (model.mutableScreen.value as SessionScreen.CulinaryAssortment).selection)
        model.closeCulinaryAssortment()
        assertEquals(true, model.mutableScreen.value is SessionScreen.CulinaryAdministration)
    }
}
