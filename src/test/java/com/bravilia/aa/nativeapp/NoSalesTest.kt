/*
 * Checks the no-sales report through the SessionViewModel that MainActivity exposes, with StandIn
 * as the server. Two tests call the model's api and local store directly under runBlocking: one
 * downloads the report, the other saves a check with a photo and then hits a version conflict. The
 * other two drive the Compose screens. Each first puts a NoSales screen over Home into
 * mutableScreen, then calls an open method, then polls for the text that appears. Every test runs
 * inside withModel, which waits for StandIn, launches the activity and closes it when the block
 * ends.
 */
package com.bravilia.aa.nativeapp

import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith

/** The no-sales report against the stand-in: the store overview, the report download, a check saved with its photo, the history. */
@RunWith(AndroidJUnit4::class)
class NoSalesTest {
    /**
     * The empty rule starts no activity itself, so the hierarchy it queries is the one withModel
     * launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * This matches substrings and is true once any node contains the text, so it can be polled
     * inside waitUntil.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns whatever the block returns, so one test can call runBlocking inside and a UI test
     * can return Unit.
     */
    private fun <T> withModel(block: (SessionViewModel) -> T): T {
        // StandIn must be ready before the activity starts talking to it.
        StandIn.await()
        // onActivity runs before it returns, so model is set before the block reads it; use closes
        // the scenario even when an assertion throws.
        lateinit var model: SessionViewModel
        return ActivityScenario.launch(MainActivity::class.java).use { app ->
            app.onActivity { model = it.sessionModel }
            block(model)
        }
    }

    @Test
    fun refreshDownloadsTheReportIntoTheLocalModel() = withModel { model ->
        runBlocking {
            val session = model.api.login("demo_manager", "demo-pass")
            // The first preparation reports Updated, and afterwards hasPreparedNoSales must hold
            // for the same session.
            assertEquals(CatalogSyncResult.Updated, model.prepareNoSales(session))
            assertTrue(model.hasPreparedNoSales(session))
            val rows = model.noSales.read(session)
            // The expected report has 8 rows spread over exactly the two stores S01 and S02.
            assertEquals(8, rows.size)
            assertEquals(setOf("S01", "S02"), rows.map { it.storeCode }.toSet())
            // Other classes of the run check and reset positions on the stand-in: the downloaded row is the server's.
            val remote = model.api.noSalesRecord(session, "ns-S01-1001", recordScoped = true).row
            // single throws if the record is missing or duplicated locally, which also fails the
            // test.
            val local = rows.single { it.id == remote.id }
            assertEquals(remote.checkedAt, local.checkedAt)
            assertEquals(remote.showcase, local.showcase)
            assertEquals(remote.userName, local.userName)
        }
    }

    @Test
    fun sellerSavesACheckWithAPhotoAndAStaleVersionConflicts() = withModel { model ->
        runBlocking {
            val session = model.api.login("demo_seller", "demo-pass")
            // The record-scoped calls below need this capability.
            assertTrue(model.api.supportsRecordScopedNoSales(session))
            val remote = model.api.noSalesRecord(session, "ns-S01-1003", recordScoped = true)
            val jpeg = File.createTempFile("check", ".jpg").apply { writeBytes(ByteArray(64) { if (it % 2 == 0) 0xff.toByte() else 0xd8.toByte() }) }
            // The photo is uploaded against the record's id first, and the returned path goes into
            // the draft.
            val photo = model.api.uploadNoSalesPhoto(session, remote.row.id, jpeg, recordScoped = true)
            assertTrue(photo.startsWith("/uploads/nosales_photos/"))
            // submittedVersion is taken from the record read before saving, so the same draft
            // becomes stale once the first submit succeeds.
            val draft = NoSalesDraft(
                scope = session.noSalesScope("api"), recordId = remote.row.id, store = "S01", product = "1003",
                operation = "op-1", baseline = "", showcase = 0, priceTag = 1, availability = 1, quantity = 4,
                checkedAt = seeded("2026-12-16 10:00:00"), submittedVersion = remote.version, uploadedPhoto = photo,
            )
            model.api.submitNoSales(session, draft, remote, recordScoped = true)
            val saved = model.api.noSalesRecord(session, remote.row.id, recordScoped = true)
            assertEquals(0, saved.row.showcase)
            assertEquals(4L, saved.row.requestQuantity)
            assertEquals(photo, saved.row.photoUrl)
            assertEquals("Sergey Seller", saved.row.userName)
            try {
                // Resending the identical draft carries the old version and must be refused with
                // AuthFailure.Conflict, not silently accepted.
                model.api.submitNoSales(session, draft, remote, recordScoped = true)
                fail("a stale version was accepted")
            } catch (error: AuthException) {
                assertEquals(AuthFailure.Conflict, error.reason)
            }
        }
    }

    @Test
    fun reportShowsEachStoresPositionsAndOpensAStore() = withModel { model ->
        val session = runBlocking { model.api.login("demo_manager", "demo-pass") }
        // Screen state is changed inside runOnIdle, and the screen must exist before openNoSales
        // acts on it.
        compose.runOnIdle { model.mutableScreen.value = SessionScreen.NoSales(SessionScreen.Home(session)) }
        compose.runOnIdle { model.openNoSales() }
        // The store's address text showing up is the sign that the overview has loaded.
        compose.waitUntil(30_000) { shows("North, 12 River Road") }
        val overview = checkNotNull((model.mutableScreen.value as SessionScreen.NoSales).overview)
        assertEquals(setOf("S01", "S02"), overview.stores.map { it.code }.toSet())
        assertEquals(8, overview.totals.total)
        // Clicking the other store's row selects S01.
        compose.onNodeWithText("Central, 1 Main Street").performClick()
        compose.runOnIdle { assertEquals("S01", (model.mutableScreen.value as SessionScreen.NoSales).store) }
        // Two closes are needed: the first leaves the store, the second closes the report. The
        // final check expects open false and store null.
        compose.runOnIdle { model.closeNoSales() }
        compose.runOnIdle { model.closeNoSales() }
        assertTrue((model.mutableScreen.value as SessionScreen.NoSales).let { !it.open && it.store == null })
    }

    @Test
    fun historyShowsTheDaysStoresAndAStoresChecks() = withModel { model ->
        val session = runBlocking { model.api.login("demo_manager", "demo-pass") }
        // Home is built with canArchive = true here, unlike the report test.
        compose.runOnIdle { model.mutableScreen.value = SessionScreen.NoSales(SessionScreen.Home(session, canArchive = true)) }
        compose.runOnIdle { model.openNoSalesHistory() }
        compose.waitUntil(30_000) { shows(seeded("15.12.2026 · 2")) }
        val dates = (model.mutableScreen.value as SessionScreen.NoSalesHistory).dates
        // Dates are listed newest first.
        assertEquals(listOf(seeded("2026-12-15"), seeded("2026-12-14")), dates.map { it.iso })
        compose.onNodeWithText(seeded("15.12.2026 · 2")).performClick()
        compose.waitUntil(30_000) { shows("S02") }
        // The row's text holds more than the code, hence substring.
        compose.onNodeWithText("S01", substring = true).performClick()
        compose.waitUntil(10_000) { shows("1002 Rye bread 500 g") }
        val history = model.mutableScreen.value as SessionScreen.NoSalesHistory
        // S01's positions come in product order 1002 then 1004.
        assertEquals(listOf("1002", "1004"), history.stores.single { it.code == "S01" }.positions.map { it.row.productId })
        assertTrue(shows("Anna Admin"))
        compose.runOnIdle { model.closeNoSalesHistory() }
        // Closing keeps the chosen date but hides the positions.
        assertTrue((model.mutableScreen.value as SessionScreen.NoSalesHistory).let { !it.showPositions && it.date != null })
    }
}
