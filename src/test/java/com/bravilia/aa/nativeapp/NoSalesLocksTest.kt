package com.bravilia.aa.nativeapp

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** From Home: another user's lock on a position (refusing the manager's check until released) and their saved check show in the store's report. */
@RunWith(AndroidJUnit4::class)
class NoSalesLocksTest {
    private fun report(model: SessionViewModel) = model.mutableScreen.value as? SessionScreen.NoSales

    @Test
    fun anotherUsersLockAndCheckShowInTheStoresReport() {
        val model = signedInModel("demo_manager")
        model.openAnalytics()
        until(model) { it.mutableScreen.value is SessionScreen.NoSales }
        model.openNoSales()
        until(model) { report(it)?.overview != null && report(it)?.loading == false }
        model.selectNoSalesStore("S01")
        until(model) { it.mutableAccountSocketStatus.value?.connected == true && report(it)?.run { canEdit && activeProducts != null } == true }
        // A position the manager could check (an active product of the store).
        val target = report(model)!!.run { rows.first { it.storeCode == "S01" && activeProducts!!.containsKey(it.productId) } }
        // The seller takes a position's lock on a socket of their own, as the app's lock client does.
        val seller = runBlocking { model.api.login("demo_seller", "demo-pass") }
        val socket = checkNotNull(StorefrontEditLocks(BuildConfig.PHP_API_BASE_URL.trim()).newSocket(seller.profile))
        val sellerLocks = NoSalesPositionLocks(seller.profile).apply { bind(socket) }
        var held: NoSalesLockResult? = null
        try {
            held = runBlocking {
                withTimeout(30_000) {
                    assertTrue(socket.awaitConnection())
                    assertEquals(true, socket.authenticateStorefront(seller.profile)?.opt("success"))
                    sellerLocks.acquire(target)
                }
            }
            assertTrue(held.toString(), held is NoSalesLockResult.Acquired)
            // nosales:locked reaches the manager's account link, which re-reads the store's locks.
            until(model) { report(it)?.occupied?.get(target.positionId) == "Sergey Seller" }
            // The manager's own check of it is refused while the seller holds it.
            model.editInspection(target)
            until(model) { report(it)?.run { !locking && message == R.string.no_sales_lock_occupied && inspectionRow == null } == true }
            // The seller's saved check (nosales:updated) reloads the manager's report.
            runBlocking {
                val remote = model.api.noSalesRecord(seller, "ns-S01-1004", recordScoped = true)
                val draft = NoSalesDraft(
                    scope = seller.noSalesScope("api"), recordId = remote.row.id, store = "S01", product = "1004",
                    operation = "op-locks", baseline = "", showcase = 1, priceTag = 0, availability = 1, quantity = 2,
                    checkedAt = seeded("2026-12-16 11:00:00"), submittedVersion = remote.version,
                )
                model.api.submitNoSales(seller, draft, remote, recordScoped = true)
            }
            // The refresh loop waits 450 ms on the main looper's clock, which Robolectric moves only when told.
            until(model) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); report(it)?.rows?.any { row -> row.id == "ns-S01-1004" && row.userName == "Sergey Seller" && row.priceTag == 0 } == true }
            // The seller's release (nosales:unlocked) frees the position in the manager's report.
            runBlocking { sellerLocks.release((held as NoSalesLockResult.Acquired).lease) }
            held = null
            until(model) { report(it)?.occupied?.containsKey(target.positionId) == false }
        } finally {
            (held as? NoSalesLockResult.Acquired)?.let { runBlocking { sellerLocks.release(it.lease) } }
            socket.disconnect()
        }
    }
}
