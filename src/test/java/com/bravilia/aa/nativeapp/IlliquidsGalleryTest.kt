package com.bravilia.aa.nativeapp

import android.graphics.BitmapFactory
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/**
 * Issue 8, job 6 against the stand-in: a store's photo filter opens the illiquids gallery with the
 * checks' photos (the seeded check of S02 carries one, served under /uploads/illiquids/); a tapped
 * tile opens the photo large, which is shared; back closes the photo, then the gallery.
 */
class IlliquidsGalleryTest : SignInFlow() {
    private fun illiquids() = model.mutableScreen.value as? SessionScreen.Illiquids

    @Test
    fun aStoresPhotosOpenLargeAndShare() {
        signIn("demo_root", "demo-pass") as SessionScreen.Home
        model.openAnalytics()
        await<SessionScreen.NoSales>()
        model.openIlliquids()
        compose.waitUntil(60_000) { idled { illiquids()?.let { !it.loading && it.overview?.positions?.isNotEmpty() == true } == true } }

        model.openIlliquidsGallery("S02")
        compose.waitUntil(10_000) { idled { compose.onAllNodesWithText("Фото: 1").fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithText("Rye bread 500 g").performClick()
        compose.waitUntil(10_000) { idled { illiquids()?.gallery?.preview == ("S02" to "1002") } }
        val position = illiquids()!!.galleryPhotos().single()
        val photo = runBlocking { model.illiquidsGalleryPhoto(position) }!!
        assertEquals(480, BitmapFactory.decodeFile(photo.path).width)
        assertNotNull(runBlocking { model.shareIlliquidsGalleryPhoto(position, photo) })

        model.closeIlliquids()
        assertEquals(null, illiquids()!!.gallery?.preview)
        model.closeIlliquids()
        assertEquals(null, illiquids()!!.gallery)
    }
}
