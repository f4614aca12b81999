package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Test

/** In the started app: the culinary settings' sections, a section opened, the roles' rights. */
class CulinaryAdministrationShownTest : SignInFlow() {
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() ||
            // A section below the list's end is drawn once scrolled to (a saved edit's note shortens the list).
            runCatching { compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }.isSuccess } }

    @Test
    fun administrationIsShown() {
        signIn("nash_root", "nash-pass") as SessionScreen.Home
        model.openCulinaryAdministration()
        for (text in listOf("Настройки кулинарии", "Ассортимент", "Часы контроля", "Напоминания", "Блокировка отгрузки")) waitFor(text)
        compose.onAllNodesWithText("Напоминания").onFirst().performClick()
        waitFor("Длительность напоминаний")
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Доступ"))
        compose.onAllNodesWithText("Доступ").onFirst().performClick()
        // The roles load from the server once the section opens.
        compose.waitUntil(30_000) { idled { runCatching { compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Все роли")) }.isSuccess } }
    }
}
