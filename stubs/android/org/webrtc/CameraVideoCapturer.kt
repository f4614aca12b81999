// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc

import android.content.Context

/**
 * A camera capturer: it opens no device and produces no frames; starting, stopping and switching
 * keep its state and answer as the library does.
 */
interface CameraVideoCapturer {
    interface CameraEventsHandler {
        fun onCameraError(errorDescription: String)
        fun onCameraDisconnected()
        fun onCameraFreezed(errorDescription: String)
        fun onCameraOpening(cameraName: String)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String)
    }

    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
    fun switchCamera(switchEventsHandler: CameraSwitchHandler, cameraName: String)
}

/** The capturer the enumerators hand out, for a camera [name] of [enumerator]. */
internal class StandInCameraCapturer(
    private var name: String,
    private val enumerator: CameraEnumerator,
    private val events: CameraVideoCapturer.CameraEventsHandler?,
) : CameraVideoCapturer {
    private var initialized = false
    private var capturing = false

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver) {
        initialized = true
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        check(initialized) { "CameraCapturer must be initialized before calling startCapture." }
        capturing = true
        events?.onCameraOpening(name)
    }

    override fun stopCapture() {
        if (capturing) events?.onCameraClosed()
        capturing = false
    }

    override fun dispose() = stopCapture()

    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler, cameraName: String) {
        if (cameraName !in enumerator.deviceNames) {
            switchEventsHandler.onCameraSwitchError("Attempted to switch to unknown camera device $cameraName")
            return
        }
        if (!capturing) {
            switchEventsHandler.onCameraSwitchError("Camera switch: camera is not running.")
            return
        }
        name = cameraName
        switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName))
    }
}
