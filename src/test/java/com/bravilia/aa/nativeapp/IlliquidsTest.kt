package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Against the stand-in: the dashboard's "Неликвиды" opens the check; the snapshot
 * (illiquids/sync) and the store states (report_5 candidates) give the positions with the day's
 * checks; the screen draws the stores, a tapped store its positions and a tapped position its form,
 * which is filled (showcase, price tag, quarantine in their sheets, an exclusion date in its calendar), given a photo (prepared from the
 * camera's file) and saved by taps; the code itself refuses outside its loopback fixture (AuthApi.canSubmitIlliquids), so the
 * form shows the refusal.
 */
class IlliquidsTest : SignInFlow() {
    private fun illiquids() = model.mutableScreen.value as? SessionScreen.Illiquids

    private fun text(id: Int) = model.getApplication<android.app.Application>().getString(id)

    /** Taps the form's [tile], then [choice] in the sheet it opens (the sheet's heading is the tile's, as written). */
    private fun choose(tile: Int, choice: Int) {
        compose.onNodeWithContentDescription(text(tile)).performScrollTo().performClick()
        compose.waitUntil(10_000) { idled { compose.onAllNodesWithText(text(tile)).fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithText(text(choice)).performClick()
        compose.waitUntil(10_000) { idled { compose.onAllNodesWithText(text(tile)).fetchSemanticsNodes().isEmpty() } }
    }

    @Test
    fun dashboardOpensTheCheckAndItsFormEndsInTheCodesRefusal() {
        signIn("demo_root", "demo-pass") as SessionScreen.Home
        model.openAnalytics()
        await<SessionScreen.NoSales>()
        model.openIlliquids()
        compose.waitUntil(60_000) { idled { illiquids()?.let { !it.loading && it.overview?.positions?.isNotEmpty() == true } == true } }
        val overview = illiquids()!!.overview!!
        assertTrue(overview.acrossStores)
        assertEquals(
            listOf("S01" to "1001", "S01" to "1003", "S02" to "1002"),
            overview.positions.map { it.store to it.article }.sortedWith(compareBy({ it.first }, { it.second })),
        )
        assertEquals("Anna Admin", overview.positions.single { it.article == "1002" }.check?.manager)

        compose.onNodeWithText("Central, 1 Main Street").performClick()
        compose.waitUntil(10_000) { idled { illiquids()?.store == "S01" } }
        model.selectIlliquidsFilter(IlliquidsFilter.Unchecked)
        val shown = illiquids()!!.let { screen -> overview.positions.filter { it.store == screen.store && screen.filter.matches(it) } }
        assertEquals(listOf("1001", "1003"), shown.map { it.article })

        // The tapped position draws its form; its tiles show their headings in capitals and carry them as their descriptions.
        compose.onNodeWithText(shown.first().name).performClick()
        compose.waitUntil(30_000) { idled { illiquids()?.editor != null && compose.onAllNodesWithContentDescription(text(R.string.verification_showcase)).fetchSemanticsNodes().isNotEmpty() } }
        choose(R.string.verification_showcase, R.string.verification_visible)
        choose(R.string.verification_price_tag, R.string.verification_correct_tag)
        choose(R.string.illiquids_quarantine, R.string.illiquids_quarantine_two)
        assertEquals(listOf(1, 1, 1), illiquids()!!.editor!!.let { listOf(it.showcase, it.priceTag, it.quarantine) })
        // A custom exclusion date a week on is picked in the calendar that "Своя дата" opens.
        val until = java.time.LocalDate.now().plusDays(7)
        val day = hasText(until.dayOfMonth.toString()) and hasClickAction()
        compose.onNodeWithContentDescription(text(R.string.illiquids_exclude_action)).performScrollTo().performClick()
        compose.waitUntil(10_000) { idled { compose.onAllNodesWithText(text(R.string.illiquids_exclude_custom)).fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithText(text(R.string.illiquids_exclude_custom)).performClick()
        compose.waitUntil(10_000) { idled { compose.onAllNodes(day).fetchSemanticsNodes().isNotEmpty() } }
        compose.onAllNodes(day).onLast().performClick()
        compose.waitUntil(10_000) { idled { illiquids()?.editor?.exclusion == until.toString() } }
        val shot = java.io.File.createTempFile("illiquids", ".jpg").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        }
        model.prepareIlliquidsPhoto(shot)
        compose.waitUntil(30_000) { idled { illiquids()?.editor?.let { it.photoId != null && !it.preparing } == true } }
        assertTrue(illiquids()!!.editor!!.canSave)
        compose.onNodeWithText(text(R.string.session_save)).performScrollTo().performClick()
        compose.waitUntil(30_000) { idled { shows(R.string.access_denied) } }
        assertEquals(R.string.access_denied, illiquids()!!.editor!!.message)
        model.closeIlliquids()
        assertEquals(null, illiquids()!!.selected)
    }
}
