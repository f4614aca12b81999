package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Issue 8, job 1 against the stand-in: Home's analytics tile opens the dashboard, whose cards show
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

class AnalyticsDashboardRulesTest {
    @Test
    fun progressCountsAsCompleteOnlyWithSomethingToCheck() {
        assertFalse(DashboardProgress(0, 0).complete)
        assertFalse(DashboardProgress(3, 5).complete)
        assertTrue(DashboardProgress(5, 5).complete)
        assertEquals("—", DashboardProgress(null, 5).label)
    }
}
