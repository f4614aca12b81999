/*
 * Feeds generated CODE-128 barcode images to the app's two scanning paths under Robolectric with
 * native graphics. The camera test writes a PNG, points the standin.camera.image system property
 * at it, grants the camera permission, draws BarcodeScannerScreen and pumps the main looper until
 * onDetect receives a code. The photo test calls readPhotoBarcode directly, once with a region
 * holding no code and once with a blank bitmap. The host rule registers ComponentActivity with the
 * package manager before the compose rule, which launches that activity, is applied.
 */
package com.bravilia.aa.nativeapp

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** [code] as a CODE-128 barcode on white, as a camera or a photo would show it. */
internal fun barcode(code: String): Bitmap {
    // The code is encoded at 600×200, and the bitmap is 40 px larger each way so the bars sit 20
    // px from every edge on a white margin.
    val matrix = MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 600, 200)
    return Bitmap.createBitmap(640, 240, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        // Only set matrix cells are painted black, each shifted by the 20 px margin.
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) if (matrix[x, y]) setPixel(x + 20, y + 20, Color.BLACK)
    }
}

/** The scanner reads a barcode from the camera's stand-in image and from a photo (ML Kit's stand-in, ZXing). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class CatalogScannerTest {
    /** The compose rule's host activity, which the app's manifest doesn't declare. */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            // Without this registration the compose rule could not launch its activity, and order
            // = 0 applies this rule first.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @After
    fun noImage() {
        // Cleared after each test so the image path set by one test does not carry into later
        // ones.
        System.clearProperty("standin.camera.image")
    }

    @Test
    fun cameraFrameCodeReachesOnDetect() {
        val image = File.createTempFile("camera", ".png").apply { outputStream().use { barcode("4600000000011").compress(Bitmap.CompressFormat.PNG, 100, it) } }
        System.setProperty("standin.camera.image", image.path)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        val detected = mutableListOf<String>()
        compose.setContent {
            // The fifth argument appends each detected code to detected.
            BarcodeScannerScreen(SessionScreen.BarcodeScan(), false, PaddingValues(), {}, { detected += it }, {}, continuous = true)
        }
        // The frames and the scanner's answers come from worker threads onto the main looper.
        val deadline = System.currentTimeMillis() + 10_000
        // The loop idles the main looper every 50 ms until a code arrives or 10 seconds pass, and
        // first() throws if none came.
        while (detected.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals("4600000000011", detected.first())
    }

    @Test
    fun photoRegionFallsBackToTheWholePhotoAndBlankPhotoHasNoCode() = runBlocking {
        // The top-left 5% holds no bars, yet the code is still returned because reading falls back
        // to the whole photo.
        assertEquals("4600000000028", readPhotoBarcode(barcode("4600000000028"), Rect(0f, 0f, 0.05f, 0.05f)))
        // A blank white bitmap yields null rather than an exception.
        assertNull(readPhotoBarcode(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }, Rect(0f, 0f, 1f, 1f)))
    }
}
