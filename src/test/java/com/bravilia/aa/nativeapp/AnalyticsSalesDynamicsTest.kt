package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Issue 8, job 2 against the stand-in: a sales-dynamics login of "nash" opens the page from the
 * dashboard; the checks of the seeded no-sales report are compared with the store's sales before
 * and after, and the store filter narrows the figures.
 */
class AnalyticsSalesDynamicsTest : SignInFlow() {
    private fun shows(text: String) =
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } }

    @Test
    fun dashboardCardOpensTheSalesBeforeAndAfterTheChecks() {
        signIn("demo_sales_one", "nash-pass") as SessionScreen.Home
        model.openAnalytics()
        await<SessionScreen.NoSales>()
        shows("Динамика продаж")
        model.openSalesDynamics()
        compose.waitUntil(60_000) { idled { (model.mutableScreen.value as? SessionScreen.SalesDynamics)?.loading == false } }
        val dynamics = model.mutableScreen.value as SessionScreen.SalesDynamics
        val data = checkNotNull(dynamics.data) { "message ${dynamics.message}" }
        assertEquals(setOf("2001", "2002"), data.checks.map { it.position.product }.toSet())
        val summary = data.summary(14, null)
        assertTrue(summary.effects.single { it.check.position.product == "2001" }.revived)
        shows("Купили после проверки")
        model.selectSalesDynamicsStore("N01")
        assertTrue(data.summary(14, "N01").effects.isEmpty())
        model.closeSalesDynamics()
        await<SessionScreen.NoSales>()
    }
}
