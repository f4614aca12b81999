// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc

/** Sends one local track to a peer; the track can be swapped (camera and screen). */
class RtpSender internal constructor(track: MediaStreamTrack?) {
    var track: MediaStreamTrack? = track
        private set

    fun setTrack(track: MediaStreamTrack?, takeOwnership: Boolean): Boolean {
        this.track = track
        return true
    }
}
