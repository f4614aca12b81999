package com.bravilia.aa.nativeapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Area A5 job 7 from Home: another user's lock on a position shows in the store's report. */
@RunWith(AndroidJUnit4::class)
class NoSalesLocksTest {
    private fun report(model: SessionViewModel) = model.mutableScreen.value as? SessionScreen.NoSales

    @Test
    fun anotherUsersLockShowsInTheStoresReport() {
        val model = signedInModel("demo_manager")
        model.openAnalytics()
        until(model) { it.mutableScreen.value is SessionScreen.NoSales }
        model.openNoSales()
        until(model) { report(it)?.overview != null && report(it)?.loading == false }
        model.selectNoSalesStore("S01")
        until(model) { it.mutableAccountSocketStatus.value?.connected == true }
        val rows = report(model)!!.rows.filter { it.storeCode == "S01" }
        // The seller takes a position's lock on a socket of their own, as the app's lock client does.
        val seller = runBlocking { model.api.login("demo_seller", "demo-pass") }
        val socket = checkNotNull(StorefrontEditLocks(BuildConfig.PHP_API_BASE_URL.trim()).newSocket(seller.profile))
        try {
            val held = runBlocking {
                withTimeout(30_000) {
                    assertTrue(socket.awaitConnection())
                    assertEquals(true, socket.authenticateStorefront(seller.profile)?.opt("success"))
                    NoSalesPositionLocks(seller.profile).apply { bind(socket) }.acquire(rows[0])
                }
            }
            assertTrue(held.toString(), held is NoSalesLockResult.Acquired)
            // nosales:locked reaches the manager's account link, which re-reads the store's locks.
            until(model) { report(it)?.occupied?.get(rows[0].positionId) == "Sergey Seller" }
        } finally {
            socket.disconnect()
        }
    }
}
