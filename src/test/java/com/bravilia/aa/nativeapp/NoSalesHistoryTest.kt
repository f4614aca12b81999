package com.bravilia.aa.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * From the start: the dashboard's "Аналитика Отс. Продаж", a date, a store card's camera
 * opens the store's photos and a photo full size (back: the day's stores); a store's checks over 30 days
 * show a day's check (the sold toggle keeps the sold ones), their "С фото" chip the photos (back: the checks), and a check opens its product.
 */
class NoSalesHistoryTest : SignInFlow() {
    private fun history() = model.mutableScreen.value as? SessionScreen.NoSalesHistory

    private fun text(value: String) = compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(value: String) = compose.onAllNodesWithText(value, substring = true).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun photosADaysCheckAndAProductFromTheDashboard() {
        signIn("demo_manager", "demo-pass") as SessionScreen.Home
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Home)?.canArchive == true } }
        model.openAnalytics()
        await<SessionScreen.NoSales>()
        compose.waitUntil(30_000) { idled { text("Аналитика Отс. Продаж") } }
        click("Аналитика Отс. Продаж")
        compose.waitUntil(30_000) { idled { history()?.let { !it.loading && it.dates.isNotEmpty() } == true } }
        val day = history()!!.dates.first { it.iso == seeded("2026-12-15") }
        click("${day.label} · ${day.count}")
        compose.waitUntil(30_000) { idled { history()?.let { !it.loading && it.stores.isNotEmpty() } == true } }

        // The card's camera: its menu's "С фото" opens the store's photographed checks.
        compose.onNode(hasContentDescription("С фото: 1,", substring = true)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { idled { shows(R.string.no_sales_filter_with_photo) } }
        compose.onAllNodesWithText(ApplicationProviderText.get(R.string.no_sales_filter_with_photo)).onFirst().performClick()
        compose.waitUntil(30_000) { idled { history()?.photos != null } }
        assertEquals(listOf("1002"), history()!!.photos!!.entries.map { it.row.productId })
        compose.waitUntil(30_000) { idled { text("Rye bread") } }
        click("Rye bread")
        compose.waitUntil(30_000) { idled { compose.onAllNodes(hasContentDescription("Фото")).fetchSemanticsNodes().isNotEmpty() } }
        assertEquals("1002", history()!!.photos!!.opened!!.row.productId)
        model.selectNoSalesHistoryPhoto(null)
        model.closeNoSalesHistory()
        compose.waitUntil(10_000) { idled { history()?.let { it.photos == null && !it.showPositions } == true } }

        // The store's checks over 30 days: a day's button shows that day's check.
        compose.onAllNodesWithText(history()!!.stores.single { it.code == "S01" }.title).onFirst().performClick()
        compose.waitUntil(10_000) { idled { history()?.showPositions == true } }
        // The sold toggle keeps the checks whose article sold since that day: the rye bread, not 1004 (no sales at S01).
        compose.waitUntil(30_000) { idled { history()?.detailsLoading == false && text("1004 ") && text("1002 ") } }
        click(ApplicationProviderText.get(R.string.no_sales_history_sold))
        compose.waitUntil(10_000) { idled { history()?.onlySold == true && !text("1004 ") && text("1002 ") } }
        click(ApplicationProviderText.get(R.string.no_sales_history_sold))
        compose.waitUntil(10_000) { idled { history()?.onlySold == false && text("1004 ") } }
        click(ApplicationProviderText.get(R.string.no_sales_history_period))
        compose.waitUntil(30_000) { idled { history()?.period != null && text(seeded("15.12.2026")) } }
        compose.onAllNodesWithText(seeded("15.12.2026")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { idled { history()?.inspection != null && shows(R.string.kitchen_close) } }
        assertEquals(seeded("2026-12-15"), history()!!.inspection!!.day)
        assertEquals(seeded("2026-12-15"), history()!!.inspection!!.anchor!!.report.isoDate)
        compose.onNodeWithText(ApplicationProviderText.get(R.string.kitchen_close)).performClick()
        compose.waitUntil(10_000) { idled { history()?.let { it.inspection == null && it.showPositions } == true } }

        // The store's "С фото" chip opens the same view; back returns to the store's checks, unfiltered.
        compose.onAllNodesWithText(ApplicationProviderText.get(R.string.no_sales_filter_with_photo)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { idled { history()?.photos?.direct == false } }
        model.closeNoSalesHistory()
        compose.waitUntil(10_000) { idled { history()?.let { it.photos == null && it.showPositions && it.filter == IlliquidsFilter.All } == true } }

        // A check opens its product; back returns to the history.
        click("1002 ")
        val search = await<SessionScreen.Search>()
        assertEquals("1002", search.selected?.id)
        model.closeSearch()
        await<SessionScreen.NoSalesHistory>()
    }
}

private object ApplicationProviderText {
    fun get(id: Int): String = androidx.test.core.app.ApplicationProvider.getApplicationContext<ArtAnalyticsApplication>().getString(id)
}
