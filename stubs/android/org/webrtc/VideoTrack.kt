// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id) {
    private val sinks = LinkedHashSet<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.add(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }
}
