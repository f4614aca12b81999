// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc

class MediaStream internal constructor() {
    /** The stream's video tracks, as the library's public field. */
    @JvmField val videoTracks: MutableList<VideoTrack> = java.util.LinkedList()
}
