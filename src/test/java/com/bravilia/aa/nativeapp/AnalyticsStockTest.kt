package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Against the stand-in: the dashboard's stock card syncs product_store_state; the
 * screen lists the stores with the products to recount, a tapped store its products, and a tapped
 * product its card.
 */
class AnalyticsStockTest : SignInFlow() {
    private fun stock() = model.mutableScreen.value as? SessionScreen.StockActualization

    @Test
    fun storesThenProductsToRecountThenAProduct() {
        signIn("demo_manager", "demo-pass") as SessionScreen.Home
        model.openAnalytics()
        await<SessionScreen.NoSales>()
        model.openStockActualization()
        compose.waitUntil(60_000) { idled { stock()?.let { !it.loading && it.snapshot != null } == true } }
        val stores = stock()!!.snapshot!!.stores.associate { it.store.code to it.count }
        assertEquals(mapOf("S01" to 2, "S02" to 1), stores.filterValues { it > 0 })
        compose.onNodeWithText("Central, 1 Main Street").performClick()
        compose.waitUntil(30_000) { idled { stock()?.let { !it.loading && it.snapshot?.items?.isNotEmpty() == true } == true } }
        val items = stock()!!.snapshot!!.items
        assertEquals(setOf("1001", "1003"), items.map { it.product.id }.toSet())
        compose.onNodeWithText(items.first { it.product.id == "1001" }.product.name).performClick()
        compose.waitUntil(10_000) { idled { stock()?.product != null } }
        assertEquals(12.0, stock()!!.product!!.stock)
        model.leaveStock()
        model.leaveStock()
        compose.waitUntil(30_000) { idled { stock()?.let { it.store == null && !it.loading } == true } }
        model.closeStock()
        await<SessionScreen.NoSales>()
        // The system back closes the screen as its home button does.
        model.openStockActualization()
        await<SessionScreen.StockActualization>()
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await<SessionScreen.NoSales>()
    }
}
