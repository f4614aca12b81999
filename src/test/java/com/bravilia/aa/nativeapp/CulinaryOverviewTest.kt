/*
 * Drives SessionViewModel without the UI against seeded data. seededDay waits on StandIn, builds a
 * model, signs in, opens the culinary screen and steps to the seeded day. Every test starts there
 * and reads state through culinary(), which casts the current screen. The tests cover the seller's
 * store snapshot, a dish history, the root's board across stores, today's report surviving an
 * unsent draft while earlier days are read, and the chef's store picker.
 */
package com.bravilia.aa.nativeapp

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Against the stand-in: the seller's day overview of the own store, stepped
 * to a seeded day, and a dish's history in it; the root's dishes across all stores.
 */
@RunWith(AndroidJUnit4::class)
class CulinaryOverviewTest {
    private fun culinary(model: SessionViewModel) = model.mutableScreen.value as SessionScreen.Culinary

    private fun seededDay(username: String = "nash_seller"): SessionViewModel {
        StandIn.await()
        val model = SessionViewModel(ApplicationProvider.getApplicationContext())
        // Each awaitIdled holds the next call until the screen produced by the previous call has
        // appeared.
        awaitIdled { model.mutableScreen.value is SessionScreen.SignIn }
        model.signIn(username, "nash-pass")
        awaitIdled { model.mutableScreen.value is SessionScreen.Home }
        model.openCulinary()
        awaitIdled { !culinary(model).loading }
        model.setCulinaryDay(seeded("2026-12-15"))
        awaitIdled { culinary(model).let { !it.loading && it.day == seeded("2026-12-15") } }
        return model
    }

    @Test
    fun sellerSeesTheStoresDishesAndRecordedCheckpoints() {
        // The default username makes this the seller's view.
        val shown = culinary(seededDay())
        assertEquals(null, shown.message)
        val snapshot = shown.snapshot!!
        assertEquals(listOf("N01"), snapshot.stores.map { it.code })
        assertEquals(listOf("Borscht, portion", "Chicken cutlet"), snapshot.dishes.map { it.name })
        // Only Morning checks are kept, and associate keeps the last check per product. Because
        // BigDecimal equals compares scale, a stock of 2.40 would fail against 2.4.
        assertEquals(mapOf("2001" to BigDecimal("2.4"), "2002" to BigDecimal("1.1")),
            snapshot.checks.filter { it.slot == CulinarySlot.Morning }.associate { it.product to it.stock })
        assertEquals(true, snapshot.canEdit)
    }

    @Test
    fun dishHistoryListsItsRecordedDaysNewestFirst() {
        val model = seededDay()
        model.openCulinaryHistory("2001")
        awaitIdled { culinary(model).history?.loading == false }
        val history = culinary(model).history!!
        assertEquals(null, history.message)
        // Newest first: the 15th comes before the 14th.
        assertEquals(listOf(seeded("2026-12-15"), seeded("2026-12-14")), history.days.map { it.date })
        assertEquals(BigDecimal("3"), history.days[1].checkpoints.getValue(CulinarySlot.Morning).stock)
        // reachedEnd is true, so the history has no days beyond these two.
        assertEquals(true, history.reachedEnd)
    }

    @Test
    fun rootSeesEachDishAcrossTheStores() {
        val model = seededDay("nash_root")
        model.openCulinaryDishOverview()
        // The wait also ends on an error, in which case the !! on board below throws.
        awaitIdled { culinary(model).dishOverview?.let { it.board != null || it.error != null } == true }
        val board = culinary(model).dishOverview!!.board!!
        assertEquals(listOf("N01", "N02"), board.stores.map { it.code })
        // Rows are keyed by product and store. They are filtered to 2001, rekeyed by store alone,
        // and reduced to the Morning stock.
        val borscht = board.rows.filterKeys { it.product == "2001" }.mapKeys { it.key.store }
            .mapValues { it.value.checkpoints.getValue(CulinarySlot.Morning).stock }
        assertEquals(mapOf("N01" to BigDecimal("2.4"), "N02" to BigDecimal("0")), borscht)
    }

    @Test
    fun anUnsentCheckKeepsTodaysStoreOverviewWhileTwelveEarlierDaysAreRead() {
        val model = seededDay()
        val session = culinary(model).home.session
        val today = culinaryDay()
        runBlocking {
            model.culinary.refresh(session, today, "N01")
            // A check of today that stays unsent (it waits on a conflict), then a dozen earlier days of the store.
            model.database.culinaryDrafts().save(CulinaryDraft(culinaryScope(BuildConfig.PHP_API_BASE_URL.trim(), session), today, "N01", "2001", CulinarySlot.Noon.wire, 0, null, UUID.randomUUID().toString(), System.currentTimeMillis(), "1.5", false, CulinaryDraftStatus.Conflict))
            // The !! asserts that a shifted day exists for each of the 12 days back.
            for (back in 1..12) model.culinary.refresh(session, shiftedCulinaryDay(today, -back)!!, "N01")
            // After those twelve refreshes, today's report must still list only N01.
            assertEquals(listOf("N01"), model.culinary.report(session, today, "N01")?.stores?.map { it.code })
        }
    }

    @Test
    fun storePickerShowsTheDayInAnotherStore() {
        val model = seededDay("nash_chef")
        model.selectCulinaryStore("N02")
        // The wait checks the store as well as loading, so the snapshot read next belongs to N02.
        awaitIdled { culinary(model).let { !it.loading && it.store == "N02" } }
        val snapshot = culinary(model).snapshot!!
        assertEquals(listOf("N02"), snapshot.stores.map { it.code })
        // N02's day holds a single check, with stock 0 at scale 0.
        assertEquals(listOf(BigDecimal("0")), snapshot.checks.map { it.stock })
    }
}
