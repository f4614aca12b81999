package com.bravilia.aa.nativeapp

import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/**
 * Against the stand-in, through the model (the screen waits for the catalog's product
 * card): a store's photo filter opens the illiquids gallery with the checks' photos (the seeded check
 * of S02 carries one, served under /uploads/illiquids/); a photo opens large, is downloaded and shared;
 * back closes the photo, then the gallery; the photo's barcode, scanned, opens its position.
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
        val position = illiquids()!!.galleryPhotos().single()
        assertEquals("1002", position.article)
        model.selectIlliquidsGalleryPhoto(position)
        assertEquals("S02" to "1002", illiquids()!!.gallery?.preview)
        val photo = runBlocking { model.illiquidsGalleryPhoto(position) }!!
        assertEquals(480, BitmapFactory.decodeFile(photo.path).width)
        assertNotNull(runBlocking { model.shareIlliquidsGalleryPhoto(position, photo) })

        model.closeIlliquids()
        assertEquals(null, illiquids()!!.gallery?.preview)
        model.closeIlliquids()
        assertEquals(null, illiquids()!!.gallery)

        // Scan: the barcode read in the photo (the viewer's crop, here the whole photo) names its product in
        // the saved catalog, which opens as the store's position and leaves the gallery.
        model.openIlliquidsGallery("S02")
        val code = runBlocking { readPhotoBarcode(BitmapFactory.decodeFile(photo.path), Rect(0f, 0f, 1f, 1f)) }!!
        var product: CatalogProduct? = null
        compose.waitUntil(30_000) { idled { runBlocking { model.lookupIlliquidsGalleryProduct(position, code) }.also { product = it } != null } }
        assertEquals("1002", product!!.id)
        model.openScannedIlliquidsGalleryProduct(position, product!!)
        assertEquals(null, illiquids()!!.gallery)
        assertEquals("S02" to "1002", illiquids()!!.selected?.let { it.store to it.article })
    }
}
