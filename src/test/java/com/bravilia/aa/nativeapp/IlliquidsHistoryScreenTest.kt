package com.bravilia.aa.nativeapp

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Through the screen: the dashboard's "Аналитика неликвидов" card draws the report
 * dates; a tapped date its stores, a tapped store its checked positions (the seeded apples carry a
 * photo, which opens large and goes to the share sheet); the sold and period toggles; a position's swipe (its action "Товар")
 * opens it in the catalog, and Back returns to the history.
 */
class IlliquidsHistoryScreenTest : SignInFlow() {
    private fun history() = model.mutableScreen.value as? SessionScreen.IlliquidsHistory

    private fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun visible(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aDateAStoreItsPositionsAPhotoTheTogglesAndTheCatalog() {
        signIn("demo_root", "demo-pass") as SessionScreen.Home
        model.openAnalytics()
        await<SessionScreen.NoSales>()
        compose.waitUntil(30_000) { idled { visible("Аналитика неликвидов") } }
        tap("Аналитика неликвидов")
        compose.waitUntil(30_000) { idled { history()?.let { !it.loading && it.dates.isNotEmpty() } == true } }
        val date = history()!!.dates.first()
        compose.waitUntil(10_000) { idled { visible(date.label) } }
        tap(date.label)
        compose.waitUntil(30_000) { idled { history()?.let { it.snapshot != null && !it.detailsLoading } == true } }
        val store = history()!!.snapshot!!.stores.first { it.code == "S01" }
        compose.waitUntil(10_000) { idled { visible(store.title) } }
        tap(store.title)
        compose.waitUntil(10_000) { idled { history()?.store == "S01" && visible("Apples, kg") && visible("Milk 3.2% 1 l") } }

        // The apples' check carries a photo: its tile opens it large.
        compose.onNodeWithContentDescription("Фото").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { idled { history()?.photo?.article == "1003" } }
        compose.waitUntil(10_000) { idled { compose.onAllNodesWithContentDescription("Поделиться").fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithContentDescription("Поделиться").performSemanticsAction(SemanticsActions.OnClick)
        var started: Intent? = null
        compose.waitUntil(10_000) { idled { app.onActivity { started = shadowOf(it).nextStartedActivity }; started != null } }
        assertEquals(Intent.ACTION_SEND, started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        compose.runOnIdle { model.selectIlliquidsHistoryPhoto(null) }

        // Sold only, then back to all; the period toggle reads the 30 days up to the date.
        tap("Продажи")
        compose.waitUntil(10_000) { idled { history()?.onlySold == true && visible("Показать все") } }
        tap("Показать все")
        compose.onNodeWithContentDescription("Учитывать последующие дни").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { idled { history()?.let { it.showPeriod && it.period != null } == true && visible("Apples, kg") } }
        assertTrue(compose.onAllNodesWithContentDescription("Учитывать только день отчёта").fetchSemanticsNodes().isNotEmpty())

        compose.runOnIdle {
            compose.onNode(hasAnyDescendant(hasText("Apples, kg")) and SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))
                .fetchSemanticsNode().config[SemanticsActions.CustomActions].first { it.label == "Товар" }.action()
        }
        assertEquals("1003", await<SessionScreen.Search>().selected?.id)
        compose.runOnIdle { model.closeSearch() }
        assertEquals("S01", await<SessionScreen.IlliquidsHistory>().store)
    }
}
