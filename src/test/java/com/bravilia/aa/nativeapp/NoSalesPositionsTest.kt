package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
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

/** Area A5 job 2 from the app's start: a store's positions in the report, with a filter and the search. */
class NoSalesPositionsTest : NoSalesStoreFlow() {
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aStoresPositionsShowAndFilter() {
        openCentralStore()
        compose.runOnIdle { model.setNoSalesQuery("milk") }
        compose.waitUntil(30_000) { idled { shows("Milk 3.2% 1 l") } }
        assertTrue(shows("4600000000011"))
        assertEquals("S01", (model.mutableScreen.value as SessionScreen.NoSales).store)
        // No position is checked with a mixed showcase: the filter empties the list, choosing it again restores it.
        compose.runOnIdle { model.toggleNoSalesFilter(NoSalesFilter.Mixed) }
        compose.waitUntil(10_000) { idled { !shows("Milk 3.2% 1 l") } }
        compose.runOnIdle { model.toggleNoSalesFilter(NoSalesFilter.Mixed) }
        // The store's active products (its product export) are listed: milk and apples, not the rye bread.
        compose.runOnIdle { model.setNoSalesQuery("apples") }
        compose.waitUntil(10_000) { idled { shows("Apples, kg") && !shows("Milk 3.2% 1 l") && !shows("Rye bread 500 g") } }
    }
}
