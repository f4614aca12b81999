// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc

/** A track of a call: enabled or not, and disposed once. */
open class MediaStreamTrack internal constructor(private val trackId: String) {
    private var enabled = true
    private var disposed = false

    fun id(): String = trackId

    fun enabled(): Boolean = enabled

    fun setEnabled(enable: Boolean): Boolean {
        check(!disposed) { "MediaStreamTrack has been disposed." }
        enabled = enable
        return true
    }

    open fun dispose() {
        disposed = true
    }
}
