// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc

class SurfaceTextureHelper private constructor(val name: String) {
    fun dispose() = Unit

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? =
            SurfaceTextureHelper(threadName)
    }
}
