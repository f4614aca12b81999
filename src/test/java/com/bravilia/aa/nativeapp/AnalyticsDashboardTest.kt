package com.bravilia.aa.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Against the stand-in: Home's analytics tile opens the dashboard, whose cards show
 * the no-sales and clusters counts read from the seed; back returns to Home.
 */
class AnalyticsDashboardTest : SignInFlow() {
    private fun shows(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() } }

    @Test
    fun homeTileOpensTheDashboardWithItsCounts() {
        signIn("demo_manager", "demo-pass") as SessionScreen.Home
        model.openAnalytics()
        val dashboard = await<SessionScreen.NoSales>()
        assertFalse(dashboard.open)
        shows("Актуализация остатков")
        // Checked positions of the seed's 8 (other test classes of the run check some against the same stand-in).
        shows(" из 8", substring = true)
        val session = dashboard.home.session
        compose.waitUntil(30_000) { idled { model.cachedAnalyticsCounts(session).clusters.total != null } }
        shows(model.cachedAnalyticsCounts(session).clusters.label)
        model.closeNoSales()
        await<SessionScreen.Home>()
    }
}

/** The dashboard's sync button pulls the whole catalog and the no-sales report of all stores (a manager has none). */
class AnalyticsDashboardSyncTest : SignInFlow() {
    @Test
    fun syncButtonUpdatesAllStores() {
        signIn("demo_manager", "demo-pass") as SessionScreen.Home
        model.openAnalytics()
        await<SessionScreen.NoSales>()
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription("Обновить каталог").fetchSemanticsNodes().isNotEmpty() } }
        compose.onAllNodesWithContentDescription("Обновить каталог").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(60_000) { idled { compose.onAllNodesWithText("Данные по всем магазинам обновлены").fetchSemanticsNodes().isNotEmpty() } }
    }
}

class AnalyticsDashboardRulesTest {
    @Test
    fun progressCountsAsCompleteOnlyWithSomethingToCheck() {
        assertFalse(DashboardProgress(0, 0).complete)
        assertFalse(DashboardProgress(3, 5).complete)
        assertTrue(DashboardProgress(5, 5).complete)
        assertEquals("—", DashboardProgress(null, 5).label)
    }
}
