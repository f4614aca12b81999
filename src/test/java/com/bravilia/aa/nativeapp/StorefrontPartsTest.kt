package com.bravilia.aa.nativeapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** From the editor's buttons: a product added from the assortment, one scanned, one removed. */
class StorefrontEditPartsTest : StorefrontFlow() {
    @After
    fun noImage() {
        System.clearProperty("standin.camera.image")
    }

    @Test
    fun addsFromTheAssortmentScansAndRemoves() {
        openStore()
        model.closeStorefronts()
        model.openStorefrontStore("S01")
        settled { it.store?.code == "S01" && it.entries.isNotEmpty() }
        tap("2 - Bakery")
        tap(text(R.string.storefront_edit))
        assertEquals(listOf("1002"), settled { it.editor?.items?.isNotEmpty() == true }.editor!!.items.map { it.article })
        // The store's assortment holds apples, which the storefront doesn't.
        tap(text(R.string.storefront_add_product))
        tap("Apples, kg")
        await { screen.editor!!.items.any { it.article == "1003" } }
        // The camera's stand-in sees buckwheat's barcode.
        val image = File(model.app.cacheDir, "buckwheat.png").apply { outputStream().use { barcode("4600000000042").compress(Bitmap.CompressFormat.PNG, 100, it) } }
        System.setProperty("standin.camera.image", image.path)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        tap(text(R.string.storefront_scan_products))
        tap(text(R.string.report_continue))
        // The scanner gives up after three seconds of the compose clock: it steps a frame at a time while the camera's frames come.
        await { shows(text(R.string.storefront_scan_product)) }
        compose.mainClock.autoAdvance = false
        tap(text(R.string.storefront_scan_product))
        await { compose.mainClock.advanceTimeByFrame(); screen.editor?.scan?.pending?.article == "1004" }
        compose.mainClock.autoAdvance = true
        tap(text(R.string.storefront_add_product))
        tap(text(R.string.storefront_save_scan))
        await { screen.editor?.scan == null }
        // Bread, the first row, is taken off.
        tap(text(R.string.storefront_remove_position))
        await { screen.editor!!.items.none { it.article == "1002" } }
        assertEquals(listOf("1003" to 1L, "1004" to 1L), screen.editor!!.items.map { it.article to it.faces })
    }
}

/** From the storefront's menu: a photo from the camera and one from the gallery, queued, previewed and shared. */
class StorefrontAttachTest : StorefrontFlow() {
    private fun photo(file: File) = file.apply {
        parentFile?.mkdirs()
        outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Opens the attachment of "2 - Сыры", taps [action] and answers the activity it starts with [answer]. */
    private fun attach(action: (StorefrontAttachmentView) -> String, answer: (Intent) -> Intent?) {
        tap("2 - Сыры")
        tap(text(R.string.storefront_attach_photo))
        await { screen.attachment?.loading == false }
        tap(action(screen.attachment!!))
        var request: Intent? = null
        await { app.onActivity { request = shadowOf(it).nextStartedActivity }; request != null }
        val result = answer(request!!)
        app.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, result) }
        await { screen.attachNotice != null }
        model.closeStorefrontAttachment()
    }

    @Test
    fun cameraAndGalleryPhotosAreQueuedPreviewedAndShared() {
        openStore()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        // The camera app (played here) writes its picture into the file the app offers.
        attach({ text(R.string.storefront_capture_photo) }) { request ->
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
            photo(File(model.app.cacheDir, "storefront-camera").listFiles()!!.single())
            null
        }
        // The gallery hands back one picked image.
        attach({ text(R.string.storefront_pick_photos, 5 - it.used) }) { request ->
            assertEquals(Intent.ACTION_GET_CONTENT, request.action)
            Intent().setData(Uri.fromFile(photo(File(model.app.cacheDir, "picked.jpg"))))
        }
        // Both wait on the device and show in the photo history; one opens in the preview and is shared.
        model.openStorefrontHistory("sf-402", StorefrontHistoryKind.Photos)
        assertEquals(2, settled { it.history?.queuedPhotos?.size == 2 }.history!!.photos.size)
        tap(text(R.string.storefront_photo_preview))
        await { screen.history?.photo != null }
        tap(text(R.string.archive_share))
        var started: Intent? = null
        await { app.onActivity { started = shadowOf(it).nextStartedActivity }; started != null }
        assertEquals(Intent.ACTION_SEND, started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }
}
