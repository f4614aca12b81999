package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test

/** Job A7.1 in the started app: the day overview draws the date strip and the store's dishes; the header's search filters them. */
class CulinaryOverviewShownTest : SignInFlow() {
    @Test
    fun dayOverviewIsShown() {
        signIn("nash_seller", "nash-pass") as SessionScreen.Home
        model.openCulinary()
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Culinary)?.loading == false } }
        model.setCulinaryDay(seeded("2026-12-15"))
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Culinary).let { !it.loading && it.day == seeded("2026-12-15") } } }
        for (text in listOf(seeded("15.12.2026"), "Borscht, portion", "Chicken cutlet", "Предзаказы")) {
            compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }
        }
        compose.onNodeWithContentDescription("Поиск").performClick()
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription("Название, артикул или штрихкод").fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithContentDescription("Название, артикул или штрихкод").performTextInput("cutlet")
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText("Borscht, portion").fetchSemanticsNodes().isEmpty() } }
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText("Chicken cutlet").fetchSemanticsNodes().isNotEmpty() } }
    }
}
