// Stand-in for CameraX's Camera (androidx.camera:camera-core): the stand-in camera bound by
// ProcessCameraProvider. It has no flash. Only the members the app calls.
package androidx.camera.core

class Camera internal constructor(val cameraSelector: CameraSelector) {
    val cameraInfo: CameraInfo = CameraInfo()

    class CameraInfo internal constructor() {
        fun hasFlashUnit(): Boolean = false
    }
}
