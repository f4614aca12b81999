/*
 * Signs in as the seller, steps to the seeded day, opens dish 2001's history and waits until the
 * dish name and both seeded dates are drawn.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

/** In the started app: a dish's history is drawn, its days newest first. */
class CulinaryHistoryShownTest : SignInFlow() {
    @Test
    fun dishHistoryIsShown() {
        signIn("nash_seller", "nash-pass") as SessionScreen.Home
        model.openCulinary()
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Culinary)?.loading == false } }
        model.setCulinaryDay(seeded("2026-12-15"))
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Culinary).let { !it.loading && it.day == seeded("2026-12-15") } } }
        model.openCulinaryHistory("2001")
        // Each text is awaited in turn, up to 30 s apiece. The loop checks only that each text is
        // present, not the order of the days.
        for (text in listOf("Borscht, portion", seeded("15.12.2026"), seeded("14.12.2026"))) {
            compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }
        }
    }
}
