// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle). The camera
// device can't run under Robolectric. This stand-in camera has a back and a front lens that both
// "see" one stand-in image: the file named by the system property standin.camera.image (PNG or
// JPEG), or a blank grey frame when it is unset or unreadable. While its lifecycle owner is started,
// it hands a frame to each bound ImageAnalysis every 250 ms. Only the members the app calls.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private val bound = LinkedHashMap<UseCase, LifecycleOwner>()
    private var frames: ScheduledFuture<*>? = null

    fun hasCamera(selector: CameraSelector): Boolean = true

    @Synchronized
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        useCases.forEach { bound[it] = owner }
        if (frames == null) frames = clock.scheduleWithFixedDelay(::tick, 0, 250, TimeUnit.MILLISECONDS)
        return Camera(selector)
    }

    @Synchronized
    fun unbind(vararg useCases: UseCase) {
        useCases.forEach { bound.remove(it) }
        if (bound.isEmpty()) stop()
    }

    @Synchronized
    fun unbindAll() {
        bound.clear()
        stop()
    }

    private fun stop() {
        frames?.cancel(false)
        frames = null
    }

    @Synchronized
    private fun tick() {
        for ((useCase, owner) in bound) {
            if (useCase !is ImageAnalysis) continue
            if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) continue
            useCase.deliver(Frame(image()))
        }
    }

    private class Frame(private val bitmap: Bitmap) : ImageProxy {
        override val imageInfo: ImageInfo = object : ImageInfo {
            override val rotationDegrees: Int = 0
        }

        override fun toBitmap(): Bitmap = bitmap

        override fun close() = Unit
    }

    companion object {
        private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "standin-camera").apply { isDaemon = true } }
        private val instance by lazy { ProcessCameraProvider() }

        suspend fun awaitInstance(context: Context): ProcessCameraProvider = instance

        /** The stand-in image, read anew for each frame so a test may change it. */
        private fun image(): Bitmap =
            System.getProperty("standin.camera.image")
                ?.let { path -> runCatching { File(path).readBytes() }.getOrNull() }
                ?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                ?: Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
    }
}
