// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc

/** The shared EGL context the call's video views render on; here a token with no GL behind it. */
interface EglBase {
    interface Context

    val eglBaseContext: Context

    companion object {
        @JvmField val CONFIG_PLAIN: IntArray = intArrayOf()

        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext: Context = object : Context {}
        }
    }
}
