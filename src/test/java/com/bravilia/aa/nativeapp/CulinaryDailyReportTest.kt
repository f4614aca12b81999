package com.bravilia.aa.nativeapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Against the stand-in: the organization root opens the daily report from the analytics
 * dashboard and steps to a day of the seed, whose preorders the kitchen's shipments cover in part.
 */
@RunWith(AndroidJUnit4::class)
class CulinaryDailyReportTest {
    @Test
    fun rootSeesTheDaysCoverageAndExceptions() {
        val model = signedInModel("nash_root", "nash-pass")
        model.openAnalytics()
        model.openCulinaryDailyReport()
        model.setCulinaryDailyReportDay(seeded("2026-12-15"))
        awaitIdled { (model.mutableScreen.value as? SessionScreen.CulinaryEffectiveness)?.let { !it.loading && it.day == seeded("2026-12-15") } == true }
        val shown = model.mutableScreen.value as SessionScreen.CulinaryEffectiveness
        val report = shown.report!!
        val morning = report.periods.getValue("morning")
        // N01's shipment is read, not assumed: on production.example CulinaryCheckpointTest's chef changes it.
        val n01 = runBlocking { model.culinary.freshStore(shown.analytics.home.session, seeded("2026-12-15"), "N01") }!!
            .dishes.first { it.id == "2001" }.shipmentBadges.getValue(CulinarySlot.Noon).quantity!!
        assertEquals(0, BigDecimal(morning.shipmentKg.replace(',', '.')).compareTo(n01))
        assertEquals(listOf(2, 1, "3,500", "1,500", "2,000"),
            listOf(morning.decisions, morning.shipments, morning.requestedKg, morning.coveredKg, morning.exceptionKg))
        assertEquals("1,000", report.periods.getValue("afternoon").pendingKg)
        assertEquals(listOf("Nash Station" to false, "Nash Station" to true), report.exceptions.map { it.store to it.pending })
        assertEquals(4, report.expected)
        assertEquals(3 to 1, report.observations.first().let { it.recorded to it.zeros })
    }
}
