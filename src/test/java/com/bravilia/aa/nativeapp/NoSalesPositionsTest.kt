package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Signs in as the manager and opens store S01 of the no-sales report from Home's analytics tile. */
abstract class NoSalesStoreFlow : SignInFlow() {
    protected fun openCentralStore() {
        signIn("demo_manager", "demo-pass") as SessionScreen.Home
        compose.runOnIdle { model.openAnalytics() }
        await<SessionScreen.NoSales>()
        compose.runOnIdle { model.openNoSales() }
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText("Central, 1 Main Street").fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithText("Central, 1 Main Street").performClick()
    }
}

/** From the app's start: a store's positions with their daily sales, a filter and the search; a pull downloads the sales again. */
class NoSalesPositionsTest : NoSalesStoreFlow() {
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun report() = model.mutableScreen.value as SessionScreen.NoSales

    @Test
    fun aStoresPositionsShowAndFilter() {
        openCentralStore()
        compose.runOnIdle { model.setNoSalesQuery("milk") }
        compose.waitUntil(30_000) { idled { shows("Milk 3.2% 1 l") } }
        assertTrue(shows("4600000000011"))
        assertEquals("S01", report().store)
        // The store's daily sales (its sales export) under each position: milk's seven seeded days.
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription("Продажи по дням: S01").fetchSemanticsNodes().isNotEmpty() } }
        assertEquals(7, report().dailySales!!.quantities["1001"]!!.size)
        // No position is checked with a mixed showcase: the filter empties the list, choosing it again restores it.
        compose.runOnIdle { model.toggleNoSalesFilter(NoSalesFilter.Mixed) }
        compose.waitUntil(10_000) { idled { !shows("Milk 3.2% 1 l") } }
        compose.runOnIdle { model.toggleNoSalesFilter(NoSalesFilter.Mixed) }
        // The store's active products (its product export) are listed: milk and apples, not the rye bread.
        compose.runOnIdle { model.setNoSalesQuery("apples") }
        compose.waitUntil(10_000) { idled { shows("Apples, kg") && !shows("Milk 3.2% 1 l") && !shows("Rye bread 500 g") } }
        // With the stored sales gone, a pull on the list downloads the report and the store's sales again.
        val session = report().home.session
        runBlocking { model.noSalesDailySales.revoke(session) }
        assertNull(runBlocking { model.noSalesDailySales.read(session, "S01") })
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Apples, kg"))).performTouchInput { swipeDown(top + 10f, bottom, 600) }
        compose.waitUntil(60_000) { idled { !report().refreshing && runBlocking { model.noSalesDailySales.read(session, "S01") } != null } }
    }
}
