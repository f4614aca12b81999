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

    @Test
    fun homeSyncActionStoresTheCatalogExport() {
        StandIn.await()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            val model = activity.sessionModel
            until { model.mutableScreen.value is SessionScreen.SignIn }
            model.signIn("demo_manager", "demo-pass")
            until { model.mutableScreen.value is SessionScreen.Home }
            model.syncCatalogFromHome()
            until { (model.mutableScreen.value as SessionScreen.Home).catalogSyncTime != null }
            val session = (model.mutableScreen.value as SessionScreen.Home).session
            runBlocking {
                assertEquals("Kefir 2.5% 0.9 l", model.catalog.byBarcode(session, "4600000000059")?.name)
                assertEquals(listOf("1006", "1001"), model.catalog.page(session, "milk").map { it.id })
            }
        }
    }
}
