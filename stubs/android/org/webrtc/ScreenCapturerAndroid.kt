// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection

/** Screen capture from a projection consent: it keeps its format and state; no frames are produced. */
class ScreenCapturerAndroid(
    private val mediaProjectionPermissionResultData: Intent,
    private val mediaProjectionCallback: MediaProjection.Callback,
) {
    private var initialized = false
    private var disposed = false
    var width = 0
        private set
    var height = 0
        private set

    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver) {
        check(!disposed) { "capturer is disposed." }
        initialized = true
    }

    fun startCapture(width: Int, height: Int, ignoredFramerate: Int) {
        check(initialized && !disposed) { "capturer is not initialized or disposed." }
        this.width = width
        this.height = height
    }

    fun changeCaptureFormat(width: Int, height: Int, ignoredFramerate: Int) {
        check(!disposed) { "capturer is disposed." }
        this.width = width
        this.height = height
    }

    fun stopCapture() {
        check(!disposed) { "capturer is disposed." }
    }

    fun dispose() {
        disposed = true
    }
}
