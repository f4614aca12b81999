/*
 * As the root, picks store N01, opens dish 2001's mean editor, chooses 20% and applies it. The
 * expected outcome depends on BuildConfig.PHP_API_BASE_URL: on the production URL the editor
 * closes, and elsewhere it stays open, no longer busy, with an error.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

/** In the started app: the root's dish means per slot are drawn and a percent is applied (refused off production.example). */
class CulinaryMeanEditorTest : SignInFlow() {
    @Test
    fun meanEditorShowsTheBoardAndApplies() {
        signIn("nash_root", "nash-pass") as SessionScreen.Home
        model.openCulinary()
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Culinary)?.loading == false } }
        // The lambda re-reads the screen on every call, so each wait sees fresh state.
        val culinary = { model.mutableScreen.value as SessionScreen.Culinary }
        model.selectCulinaryStore("N01")
        compose.waitUntil(30_000) { idled { culinary().let { !it.loading && it.store == "N01" && it.snapshot != null } } }
        model.openCulinaryMeanEditor("2001")
        // Exactly two nodes containing "Среднее:" show that the board has been drawn before the
        // percent is tapped.
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText("Среднее:", substring = true).fetchSemanticsNodes().size == 2 } }
        compose.onAllNodesWithText("20%")[0].performClick()
        compose.onAllNodesWithText("Применить среднее")[0].performClick()
        if (BuildConfig.PHP_API_BASE_URL == "https://production.example") {
            compose.waitUntil(30_000) { idled { culinary().meanEditor == null } }
        } else {
            compose.waitUntil(30_000) { idled { culinary().meanEditor?.let { !it.busy && it.error != null } == true } }
        }
    }
}
