// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc

import android.hardware.Camera

/** The cameras of the old camera API, named as the library names them ("Camera 0, Facing front, Orientation 270"). */
@Suppress("DEPRECATION")
class Camera1Enumerator(private val captureToTexture: Boolean) : CameraEnumerator {
    private fun info(index: Int): Camera.CameraInfo? = runCatching {
        Camera.CameraInfo().also { Camera.getCameraInfo(index, it) }
    }.getOrNull()

    override val deviceNames: Array<String>
        get() = (0 until Camera.getNumberOfCameras()).mapNotNull { index ->
            val info = info(index) ?: return@mapNotNull null
            val facing = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) "front" else "back"
            "Camera $index, Facing $facing, Orientation ${info.orientation}"
        }.toTypedArray()

    private fun facing(deviceName: String): Int? =
        deviceNames.indexOf(deviceName).takeIf { it >= 0 }?.let { info(it)?.facing }

    override fun isFrontFacing(deviceName: String) = facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT

    override fun isBackFacing(deviceName: String) = facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK

    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        StandInCameraCapturer(deviceName, this, eventsHandler)
}
