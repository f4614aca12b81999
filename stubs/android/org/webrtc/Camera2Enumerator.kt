// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/** The cameras camera2 lists, as the library names them (their camera ids). */
class Camera2Enumerator(context: Context) : CameraEnumerator {
    private val manager = context.getSystemService(CameraManager::class.java)

    override val deviceNames: Array<String>
        get() = runCatching { manager.cameraIdList }.getOrDefault(emptyArray())

    private fun facing(deviceName: String): Int? =
        runCatching { manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) }.getOrNull()

    override fun isFrontFacing(deviceName: String) = facing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT

    override fun isBackFacing(deviceName: String) = facing(deviceName) == CameraCharacteristics.LENS_FACING_BACK

    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        StandInCameraCapturer(deviceName, this, eventsHandler)

    companion object {
        /** Camera2 is used when every camera supports more than the LEGACY hardware level. */
        @JvmStatic fun isSupported(context: Context): Boolean = runCatching {
            val manager = context.getSystemService(CameraManager::class.java)
            manager.cameraIdList.all {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) !=
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
            }
        }.getOrDefault(false)
    }
}
