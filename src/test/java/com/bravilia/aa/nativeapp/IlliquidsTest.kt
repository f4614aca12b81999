package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Issue 8, job 5 against the stand-in: the dashboard's "Неликвиды" opens the check; the snapshot
 * (illiquids/sync) and the store states (report_5 candidates) give the positions with the day's
 * checks; the screen draws the stores and a tapped store its positions; a position's product form
 * is filled, given a photo (prepared from the camera's file) and saved,
 * which the code itself refuses outside its loopback fixture (AuthApi.canSubmitIlliquids), so the
 * form shows the refusal.
 */
class IlliquidsTest : SignInFlow() {
    private fun illiquids() = model.mutableScreen.value as? SessionScreen.Illiquids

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

        model.showIlliquid(shown.first())
        compose.waitUntil(30_000) { idled { illiquids()?.editor != null } }
        model.editIlliquidsFields { it.copy(showcase = 1, priceTag = 1, availabilityChoice = 1, request = "2", quarantine = 1) }
        val shot = java.io.File.createTempFile("illiquids", ".jpg").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        }
        model.prepareIlliquidsPhoto(shot)
        compose.waitUntil(30_000) { idled { illiquids()?.editor?.let { it.photoId != null && !it.preparing } == true } }
        assertTrue(illiquids()!!.editor!!.canSave)
        model.saveIlliquidsCheck()
        compose.waitUntil(30_000) { idled { illiquids()?.editor?.message != null } }
        assertEquals(R.string.access_denied, illiquids()!!.editor!!.message)
        model.closeIlliquids()
        assertEquals(null, illiquids()!!.selected)
    }
}
