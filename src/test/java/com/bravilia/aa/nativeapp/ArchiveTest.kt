/*
 * Drives the archive through the Compose UI under Robolectric, reaching the archive from Home,
 * tapping store groups and report dates by their visible text, and waiting on semantics nodes or
 * screen state between steps. ArchiveTest launches MainActivity itself, logs in through the
 * model's api and writes a Home screen straight into mutableScreen. ArchiveOutputsTest and
 * ArchiveCropScanTest sign in through SignInFlow instead. Outgoing intents are popped from the
 * shadow activity one at a time, so each wait consumes the intent it then checks.
 * ArchiveOccurrencesTest calls the model alone and compares the dates its occurrence results hold
 * per store and article.
 */
package com.bravilia.aa.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Against the stand-in: the archive lists reports by store, filters, opens one. */
@RunWith(AndroidJUnit4::class)
class ArchiveTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The match is on substrings, so a label only has to contain the text. An empty node list
     * gives false rather than an exception, which lets the helper serve as a waitUntil condition.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun managerBrowsesTheArchiveAndOpensAReport() {
        StandIn.await()
        // The model is lateinit because it is captured inside onActivity, and reading it before
        // that callback has run would throw.
        lateinit var model: SessionViewModel
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            app.onActivity { model = it.sessionModel }
            // The screen is replaced below only after it has reached SignIn, and start-up is given
            // up to 30 seconds.
            compose.waitUntil(30_000) { model.mutableScreen.value is SessionScreen.SignIn }
            // Signed in through AuthApi; Home's tile (archiveAllowed) is what ArchiveRepository.mayOpen grants.
            val session = runBlocking { model.api.login("demo_manager", "demo-pass") }
            // offline = false asks for the online decision, and its answer backs the canArchive =
            // true written on the next line.
            assertTrue(runBlocking { model.archive.mayOpen(session, offline = false) })
            // runOnIdle performs the write on the UI thread once composition is idle, skipping the
            // sign-in screens.
            compose.runOnIdle { model.mutableScreen.value = SessionScreen.Home(session, canArchive = true) }
            compose.runOnIdle { model.openArchive() }
            // The listing is ready once S01's group label shows its count of 2.
            compose.waitUntil(15_000) { shows("S01 (2)") }
            val listing = (model.mutableScreen.value as SessionScreen.Archive).listing
            // Three reports in all: two under S01 and the one under S02 that the labels below rely
            // on.
            assertEquals(3, listing.reports.size)
            compose.onNodeWithText("S02 · 1").performClick()
            // Both halves are needed: S01's group must disappear and S02's must appear before the
            // list counts as filtered.
            compose.waitUntil(15_000) { !shows("S01 (2)") && shows("S02 (1)") }
            compose.onNodeWithText("S02 (1)").performClick()
            compose.onNodeWithText(seeded("2026-12-15")).performClick()
            // The open report is checked by its labelled fields, the manager's name here and an
            // article below.
            compose.waitUntil(15_000) { shows("ФИО менеджера: Wanda Warehouse") }
            assertTrue(shows("Артикул: 1001"))
        }
    }
}

/** From the app's start: an opened report's workbook shared and saved. */
@RunWith(AndroidJUnit4::class)
class ArchiveOutputsTest : SignInFlow() {
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun managerSharesAndSavesAReportWorkbook() {
        // signIn returns the resulting screen, and only a Home result lets the archive open.
        assertTrue(signIn("demo_manager", "demo-pass") is SessionScreen.Home)
        compose.runOnIdle { model.openArchive() }
        compose.waitUntil(15_000) { idled { shows("S01 (2)") } }
        compose.onNodeWithText("S01 (2)").performClick()
        compose.onNodeWithText(seeded("2026-12-15")).performClick()
        compose.waitUntil(15_000) { idled { shows("Поделиться") } }

        compose.onNodeWithText("Поделиться").performClick()
        lateinit var started: Intent
        // nextStartedActivity removes the intent it returns, so the first non-null one is kept in
        // started; a later call would not return it again.
        compose.waitUntil(15_000) { idled { nextStarted()?.also { started = it } != null } }
        // The started intent carries the send intent in EXTRA_INTENT, the way a chooser does.
        val send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared Uri's last segment is the workbook's file name, made of store S01 and the
        // report date.
        assertEquals(seeded("nosales_S01_2026-12-15.xlsx"), shared.lastPathSegment)
        // The workbook is staged under cacheDir/archive-share, and walk() finds the first regular
        // file in any subfolder there.
        val staged = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "archive-share").walk().first { it.isFile }
        // An xlsx is a zip archive, so an xl/workbook.xml entry shows that a real workbook was
        // staged.
        assertTrue(ZipFile(staged).use { it.getEntry("xl/workbook.xml") != null })

        // Save: the document picker's answer gets the workbook written to it.
        compose.onNodeWithText("Сохранить").performClick()
        lateinit var picker: Intent
        compose.waitUntil(15_000) { idled { nextStarted()?.also { picker = it } != null } }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        val target = File.createTempFile("saved", ".xlsx")
        // Answers the picker as the system would, with RESULT_OK and a file Uri for the temp file
        // the app must then write into.
        app.onActivity { shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target))) }
        // The write completes after the result is delivered, so the test waits on the file's
        // length.
        compose.waitUntil(15_000) { idled { target.length() > 0 } }
        assertTrue(ZipFile(target).use { it.getEntry("xl/worksheets/sheet1.xml") != null })
    }

    private fun nextStarted(): Intent? {
        var next: Intent? = null
        // The shadow is read on the activity's thread, and the result is null when nothing has
        // started yet.
        app.onActivity { next = shadowOf(it).nextStartedActivity }
        return next
    }
}

/** The report occurrences a history selection loads (reportdates/list), cached per selection. */
@RunWith(AndroidJUnit4::class)
class ArchiveOccurrencesTest {
    @Test
    fun occurrencesOfAStoreOverTheMonthUpToTheDay() {
        val model = signedInModel("demo_manager")
        val session = (model.mutableScreen.value as SessionScreen.Home).session
        // The test later compares the published value's selection with this one to tell when these
        // results have arrived.
        val selection = ArchiveOccurrenceSelection(session, seeded("2026-12-15"), "S01", false)
        model.refreshArchiveReportOccurrences(selection, force = false)
        // The wait is on this exact selection, since an earlier value can still be published.
        until(model) { model.archiveOccurrences.value?.selection == selection }
        val results = model.archiveOccurrences.value!!.results!!
        // dates gives the report dates per store and article: here one date for article 1001 and a
        // different one for 1002.
        assertEquals(setOf(seeded("2026-12-14")), results.dates("S01", "1001"))
        assertEquals(setOf(seeded("2026-12-15")), results.dates("S01", "1002"))
        // A day before the reports: the range holds none of them.
        val earlier = selection.copy(day = seeded("2026-12-13"))
        model.refreshArchiveReportOccurrences(earlier, force = false)
        until(model) { model.archiveOccurrences.value?.selection == earlier }
        // A range holding no reports yields an empty set, not null or a failure.
        assertEquals(emptySet<String>(), model.archiveOccurrences.value!!.results!!.dates("S01", "1001"))
    }
}

/** From the app's start: a report photo shared, its barcode read in the crop and its product found. */
@RunWith(AndroidJUnit4::class)
class ArchiveCropScanTest : SignInFlow() {
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * This is null while no report or no photo is open.
     */
    private fun photo() = (model.mutableScreen.value as SessionScreen.Archive).report?.photo

    @Test
    fun managerScansTheBarcodeInAReportPhoto() {
        assertTrue(signIn("demo_manager", "demo-pass") is SessionScreen.Home)
        compose.runOnIdle { model.openArchive() }
        compose.waitUntil(15_000) { idled { shows("S01 (2)") } }
        compose.onNodeWithText("S01 (2)").performClick()
        compose.onNodeWithText(seeded("2026-12-15")).performClick()
        // The match on "Фото" is exact here, unlike shows.
        compose.waitUntil(15_000) { idled { compose.onAllNodesWithText("Фото").fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithText("Фото").performClick()
        // The test goes on only once loading has finished and the barcode button is drawn.
        compose.waitUntil(15_000) { idled { photo()?.loading == false && shows("Найти штрихкод") } }
        // The photo goes to the share sheet (the viewer's button, above the report's).
        compose.onAllNodesWithText("Поделиться")[1].performClick()
        lateinit var started: Intent
        compose.waitUntil(15_000) { idled { var next: Intent? = null; app.onActivity { next = shadowOf(it).nextStartedActivity }; next?.also { started = it } != null } }
        // The photo is shared as image/png.
        assertEquals("image/png", started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        compose.onNodeWithText("Найти штрихкод").performClick()
        compose.waitUntil(5_000) { idled { shows("Выделите штрихкод на фото") } }
        // The crop dialog hands the chosen part (fractions of the photo) to the model; here the whole photo.
        val image = BitmapFactory.decodeFile(photo()!!.file!!.path)
        // Rect(0, 0, 1, 1) in fractions covers the whole photo.
        compose.runOnIdle { model.scanArchiveCrop(image, Rect(0f, 0f, 1f, 1f)) }
        // Reading the barcode and looking up the product both run before product is set, so up to
        // 30 seconds are allowed.
        compose.waitUntil(30_000) { idled { photo()?.product != null } }
        assertEquals("1002", photo()!!.product!!.id)
        compose.waitUntil(5_000) { idled { shows("Rye bread 500 g · 4600000000028") } }
    }
}
