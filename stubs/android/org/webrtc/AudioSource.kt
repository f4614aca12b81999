// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc

class AudioSource internal constructor() : MediaSource()
