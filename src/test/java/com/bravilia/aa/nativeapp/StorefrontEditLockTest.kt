package com.bravilia.aa.nativeapp

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The storefront edit lock against the stand-in: one holder at a time, named to the others, free again once released. */
class StorefrontEditLockTest {
    private val base = BuildConfig.PHP_API_BASE_URL.trim()
    private val entry = StorefrontEntry("sf-408", "8 - Крупы", null, null, null, null, null, null, false)

    @Test
    fun oneHolderAtATime() = runBlocking {
        StandIn.await()
        val api = AuthApi(base, BuildConfig.PHP_PILOT_API_ENTRY.trim())
        val director = api.login("demo_director", "demo-pass")
        val admin = api.login("demo_admin", "demo-pass")
        val locks = StorefrontEditLocks(base)
        val held = withTimeout(30_000) { locks.acquire(director, "S04", entry) }
        assertTrue(held.toString(), held is StorefrontLockResult.Held)
        assertEquals(StorefrontLockResult.Denied("Dmitry Director"), withTimeout(30_000) { locks.acquire(admin, "S04", entry) })
        (held as StorefrontLockResult.Held).lease.release()
        var again: StorefrontLockResult = StorefrontLockResult.Offline
        // The unlock has no ack: the next request may come before the server has read it.
        repeat(20) { if (again !is StorefrontLockResult.Held) again = withTimeout(30_000) { locks.acquire(admin, "S04", entry) } }
        assertTrue(again.toString(), again is StorefrontLockResult.Held)
        (again as StorefrontLockResult.Held).lease.release()
    }
}
