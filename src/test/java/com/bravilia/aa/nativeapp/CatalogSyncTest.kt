package com.bravilia.aa.nativeapp

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Signs in as the manager and runs Home's sync action (one sign-in a class, as SignInFlow says). */
abstract class CatalogSyncFlow : SignInFlow() {
    /** Each check moves the paused main clock 50 ms, so the screens' debounces and delays run. */
    protected fun until(done: () -> Boolean) = compose.waitUntil(30_000) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        done()
    }

    protected fun synced(user: String = "demo_manager", then: (SessionViewModel) -> Unit) {
        signIn(user, "demo-pass") as SessionScreen.Home
        model.syncCatalogFromHome()
        until { (model.mutableScreen.value as? SessionScreen.Home)?.catalogSyncTime != null }
        then(model)
    }
}

/** Against the stand-in: Home's sync action downloads the catalog's binary export into Room. */
class CatalogSyncTest : CatalogSyncFlow() {
    @Test
    fun homeSyncActionStoresTheCatalogExport() = synced { model ->
        val session = (model.mutableScreen.value as SessionScreen.Home).session
        runBlocking {
            assertEquals("Kefir 2.5% 0.9 l", model.catalog.byBarcode(session, "4600000000059")?.name)
            assertEquals(listOf("1006", "1001"), model.catalog.page(session, "milk").map { it.id })
        }
    }
}

/** At sign-in: Home, once resumed, downloads the catalog quietly, with no tap on its sync action. */
class CatalogSignInSyncTest : CatalogSyncFlow() {
    @Test
    fun signInSyncsTheCatalogQuietly() {
        val home = signIn("demo_manager", "demo-pass") as SessionScreen.Home
        until { (model.mutableScreen.value as? SessionScreen.Home)?.catalogSyncTime != null }
        assertEquals(null, (model.mutableScreen.value as SessionScreen.Home).catalogSyncPhase)
        runBlocking { assertEquals("Kefir 2.5% 0.9 l", model.catalog.byBarcode(home.session, "4600000000059")?.name) }
    }
}

/** A code read by the quick panel's scanner opens its product; an unknown one says so. */
class CatalogScanLookupTest : CatalogSyncFlow() {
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
