package com.bravilia.aa.nativeapp

import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job A4.1 against the stand-in: Home's sync action downloads the catalog's binary export into Room. */
@RunWith(AndroidJUnit4::class)
class CatalogSyncTest {
    /** Runs the main looper (where the model's coroutines resume) until done() or 30 s. */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(done())
    }

    /** Signs in as the manager and runs Home's sync action, then hands on the model. */
    private fun synced(then: (SessionViewModel) -> Unit) {
        StandIn.await()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            val model = activity.sessionModel
            // A session an earlier test saved opens Home at once; signIn is ignored there.
            until { model.mutableScreen.value !is SessionScreen.Starting }
            model.signIn("demo_manager", "demo-pass")
            until { model.mutableScreen.value is SessionScreen.Home }
            model.syncCatalogFromHome()
            until { (model.mutableScreen.value as SessionScreen.Home).catalogSyncTime != null }
            then(model)
        }
    }

    @Test
    fun homeSyncActionStoresTheCatalogExport() = synced { model ->
        val session = (model.mutableScreen.value as SessionScreen.Home).session
        runBlocking {
            assertEquals("Kefir 2.5% 0.9 l", model.catalog.byBarcode(session, "4600000000059")?.name)
            assertEquals(listOf("1006", "1001"), model.catalog.page(session, "milk").map { it.id })
        }
    }

    /** Job A4.6's lookup: a code read by the quick panel's scanner opens its product; an unknown one says so. */
    @Test
    fun scannedBarcodeOpensItsProduct() = synced { model ->
        model.openQuickScanner()
        model.barcodeDetected("0000000000000")
        until { (model.mutableScreen.value as SessionScreen.Search).scanner?.status != null }
        assertEquals(R.string.scanner_unknown_product, (model.mutableScreen.value as SessionScreen.Search).scanner?.status)
        model.resumeBarcodeScanner()
        model.barcodeDetected("4600000000011")
        until { (model.mutableScreen.value as SessionScreen.Search).selected != null }
        assertEquals("Milk 3.2% 1 l", (model.mutableScreen.value as SessionScreen.Search).selected?.name)
        model.closeSearch()
        assertTrue(model.mutableScreen.value is SessionScreen.Home)
    }
}
