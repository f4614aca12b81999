/*
 * Drives the Compose UI through the culinary area. It signs in, fixes the culinary day, opens the
 * preorders list and checks the drawn rows. It then creates a preorder in the sheet and finds it
 * on the first preorder day. Each step first waits on the model's screen state, because the model
 * loads asynchronously and the nodes exist only once loading ends.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test

/**
 * In the started app: the overview's Preorders entry draws the day's preorders; the "+"
 * sheet creates one (dish picked from the board, weight typed), which is queued and shown as a
 * card of its delivery day (sent only where the code allows culinary writes).
 */
class CulinaryPreordersShownTest : SignInFlow() {
    /**
     * The cast is unchecked, so it holds only after openCulinary has switched the screen; on any
     * other screen it throws ClassCastException.
     */
    private fun culinary() = model.mutableScreen.value as SessionScreen.Culinary
    /**
     * Polls for up to 30 s, each poll inside idled, until one or more nodes carry exactly this
     * text.
     */
    private fun shown(text: String) = compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }

    @Test
    fun preordersAreDrawnAndOneIsCreatedInTheSheet() {
        signIn("nash_root", "nash-pass") as SessionScreen.Home
        model.openCulinary()
        compose.waitUntil(30_000) { idled { culinary().loading == false } }
        model.setCulinaryDay(seeded("2026-12-15"))
        compose.waitUntil(30_000) { idled { culinary().let { !it.loading && it.day == seeded("2026-12-15") } } }
        shown("Предзаказы")
        compose.onNodeWithText("Предзаказы").performClick()
        // The preorders sub-state is null until it is opened, so the null-safe comparison keeps
        // waiting instead of failing.
        compose.waitUntil(30_000) { idled { culinary().preorders?.loading == false } }
        for (text in listOf(seeded("15.12.2026"), "Предзаказов: 3", "Borscht, portion", seeded("Nash Station · 15.12.2026 09:00 МСК"))) shown(text)

        compose.onNodeWithContentDescription("Новый предзаказ").performClick()
        compose.waitUntil(30_000) { idled { culinary().preorders?.editor?.deliveryBoard != null } }
        compose.onNodeWithText("Выберите блюдо").performClick()
        shown("Поиск")
        compose.onAllNodesWithText("Chicken cutlet").onLast().performClick()
        compose.onNodeWithContentDescription("Вес, кг").performTextInput("2,5")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(30_000) { idled { culinary().preorders?.editor == null } }

        model.setCulinaryPreorderDay(firstCulinaryPreorderDay())
        compose.waitUntil(30_000) { idled { culinary().preorders?.loading == false } }
        shown("Chicken cutlet")
        val session = culinary().home.session
        // The pending label is expected only when the API refuses sending for this session; when
        // sending is allowed, the draft may already have left the queue.
        if (!model.api.canSubmitCulinaryPreorders(session)) shown("Ожидает отправки")
    }
}
