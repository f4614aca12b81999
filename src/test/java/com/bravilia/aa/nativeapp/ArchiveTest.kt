package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs A11.1 and A11.2 against the stand-in: the archive lists reports by store, filters, opens one. */
@RunWith(AndroidJUnit4::class)
class ArchiveTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun managerBrowsesTheArchiveAndOpensAReport() {
        StandIn.await()
        lateinit var model: SessionViewModel
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            app.onActivity { model = it.sessionModel }
            compose.waitUntil(30_000) { model.mutableScreen.value is SessionScreen.SignIn }
            // Signed in through AuthApi; Home's tile (archiveAllowed) is what ArchiveRepository.mayOpen grants.
            val session = runBlocking { model.api.login("demo_manager", "demo-pass") }
            assertTrue(runBlocking { model.archive.mayOpen(session, offline = false) })
            compose.runOnIdle { model.mutableScreen.value = SessionScreen.Home(session, canArchive = true) }
            compose.runOnIdle { model.openArchive() }
            compose.waitUntil(15_000) { shows("S01 (2)") }
            val listing = (model.mutableScreen.value as SessionScreen.Archive).listing
            assertEquals(3, listing.reports.size)
            compose.onNodeWithText("S02 · 1").performClick()
            compose.waitUntil(15_000) { !shows("S01 (2)") && shows("S02 (1)") }
            compose.onNodeWithText("S02 (1)").performClick()
            compose.onNodeWithText("2026-12-15").performClick()
            compose.waitUntil(15_000) { shows("ФИО менеджера: Wanda Warehouse") }
            assertTrue(shows("Артикул: 1001"))
        }
    }
}
