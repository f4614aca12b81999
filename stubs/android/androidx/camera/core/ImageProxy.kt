// Stand-in for CameraX's ImageProxy (androidx.camera:camera-core): one frame of the stand-in
// camera (see ProcessCameraProvider). Only the members the app calls.
package androidx.camera.core

import android.graphics.Bitmap

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
    override fun close()
}
