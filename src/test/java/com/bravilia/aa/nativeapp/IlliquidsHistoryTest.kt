/*
 * Walks the illiquids report history through model calls only. It opens the archive, picks its
 * single date and reads the day's store and position results. It then turns on the sold filter and
 * the period view and closes back to the no-sales dashboard. The assertions pin the seeded data.
 */
package com.bravilia.aa.nativeapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Against the stand-in: the dashboard's "Аналитика неликвидов" reads the report
 * dates (illiquids/analytics), a date's per-store results and checked positions, the sold and
 * 30-day period toggles, and back returns to the dashboard.
 */
class IlliquidsHistoryTest : SignInFlow() {
    private fun history() = model.mutableScreen.value as? SessionScreen.IlliquidsHistory

    @Test
    fun datesThenADaysStoresAndPositionsThenThePeriod() {
        signIn("demo_root", "demo-pass") as SessionScreen.Home
        model.openAnalytics()
        await<SessionScreen.NoSales>()
        model.openIlliquidsArchive()
        compose.waitUntil(30_000) { idled { history()?.let { !it.loading && it.dates.isNotEmpty() } == true } }
        // The only expected date is the day before the current culinary day; the null check comes
        // through the !! below.
        val yesterday = shiftedCulinaryDay(culinaryDay(), -1)
        assertEquals(listOf(ReportHistoryDate(yesterday!!, 2)), history()!!.dates)

        model.selectIlliquidsHistoryDate(history()!!.dates.single())
        compose.waitUntil(30_000) { idled { history()?.snapshot != null } }
        val day = history()!!.snapshot!!
        // S01 has 2 checked positions, 1 of them without a photo.
        assertEquals(listOf(Triple("S01", 2, 1)), day.stores.map { Triple(it.code, it.checked, it.withoutPhoto) })
        assertEquals("Maria Manager", day.positions.single { it.article == "1001" }.manager)

        model.toggleIlliquidsHistorySold()
        assertTrue(history()!!.onlySold)
        model.toggleIlliquidsHistoryPeriod()
        // The period is loaded only after the toggle, so its value is awaited.
        compose.waitUntil(30_000) { idled { history()?.period != null } }
        assertEquals(listOf("1001", "1003"), history()!!.period!!.positions.map { it.latest.article }.sorted())

        // Closing twice steps back out of the opened date and then the history, ending on the
        // no-sales screen.
        model.closeIlliquidsHistory()
        model.closeIlliquidsHistory()
        await<SessionScreen.NoSales>()
    }
}
