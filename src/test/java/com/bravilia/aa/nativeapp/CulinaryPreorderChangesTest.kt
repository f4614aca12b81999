package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

/**
 * In the started app: a preorder's card opens its actions; "Изменить" changes its weight
 * in the sheet and "Отменить предзаказ" cancels it. Both are sent where the code allows culinary
 * writes (org nash on production.example); elsewhere the change stays queued, the code's refusal.
 */
class CulinaryPreorderChangesTest : SignInFlow() {
    private fun preorders() = (model.mutableScreen.value as SessionScreen.Culinary).preorders
    private fun shown(text: String) = compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }
    private fun replayed() {
        // The session's replayer (ScreenWatcher) sends the queue on its next wakeup (every 20 s).
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21))
        compose.waitUntil(30_000) { idled { preorders()?.drafts?.isEmpty() == true } }
    }

    @Test
    fun aPreorderIsChangedAndCancelledFromItsCard() {
        signIn("nash_root", "nash-pass") as SessionScreen.Home
        model.openCulinary()
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Culinary)?.loading == false } }
        shown("Предзаказы")
        compose.onNodeWithText("Предзаказы").performClick()
        compose.waitUntil(30_000) { idled { preorders()?.loading == false } }
        // The stand-in's seeded preorder of the root, three days ahead.
        val day = shiftedCulinaryDay(culinaryDay(), 3)!!
        model.setCulinaryPreorderDay(day)
        compose.waitUntil(30_000) { idled { preorders()?.let { !it.loading && it.day == day && it.board != null } == true } }
        shown("Borscht, portion")
        compose.onAllNodesWithText("Borscht, portion").onLast().performClick()
        shown("Изменить")
        compose.onNodeWithText("Изменить").performClick()
        compose.waitUntil(30_000) { idled { preorders()?.editor?.deliveryBoard != null } }
        compose.onNodeWithContentDescription("Вес, кг").performTextReplacement("4")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(30_000) { idled { preorders()?.editor == null } }
        shown("4,000 кг")
        if (!model.api.canSubmitCulinaryPreorders((model.mutableScreen.value as SessionScreen.Culinary).home.session)) {
            shown("Ожидает отправки")
            return
        }
        replayed()
        compose.onAllNodesWithText("Borscht, portion").onLast().performClick()
        shown("Отменить предзаказ")
        compose.onNodeWithText("Отменить предзаказ").performClick()
        replayed()
        shown("Отменён")
    }
}
