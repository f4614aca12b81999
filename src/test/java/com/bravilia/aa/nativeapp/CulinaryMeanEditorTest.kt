package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

/** Job A7.5 in the started app: a dish's means per slot are drawn and a percent is applied (refused off production.example). */
class CulinaryMeanEditorTest : SignInFlow() {
    @Test
    fun meanEditorShowsTheBoardAndApplies() {
        signIn("nash_root", "nash-pass") as SessionScreen.Home
        model.openCulinary()
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Culinary)?.loading == false } }
        model.setCulinaryDay("2026-12-15")
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Culinary).let { !it.loading && it.day == "2026-12-15" } } }
        model.selectCulinaryStore("N01")
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Culinary).let { !it.loading && it.store == "N01" } } }
        model.openCulinaryHistory("2001")
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Culinary).history?.dish != null } }
        model.openCulinaryMeanEditor()
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText("Среднее: 1 кг").fetchSemanticsNodes().size == 2 } }
        compose.onAllNodesWithText("20%")[0].performClick()
        compose.onAllNodesWithText("Применить среднее")[0].performClick()
        val culinary = { model.mutableScreen.value as SessionScreen.Culinary }
        if (BuildConfig.PHP_API_BASE_URL == "https://production.example") {
            compose.waitUntil(30_000) { idled { culinary().meanEditor == null } }
        } else {
            compose.waitUntil(30_000) { idled { culinary().meanEditor?.let { !it.busy && it.error != null } == true } }
        }
    }
}
