// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc

import android.graphics.SurfaceTexture

/** Renders a track onto a surface; with no frames it only keeps its settings and surface. */
class SurfaceEglRenderer(val name: String) : VideoSink {
    private var events: RendererCommon.RendererEvents? = null
    private var surface: SurfaceTexture? = null
    var mirror = false
        private set
    var layoutAspectRatio = 0f
        private set

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?, configAttributes: IntArray, drawer: GlRectDrawer) {
        events = rendererEvents
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }

    fun setLayoutAspectRatio(layoutAspectRatio: Float) {
        this.layoutAspectRatio = layoutAspectRatio
    }

    fun createEglSurface(surfaceTexture: SurfaceTexture) {
        surface = surfaceTexture
    }

    fun releaseEglSurface(completionCallback: Runnable) {
        surface = null
        completionCallback.run()
    }

    fun release() {
        surface = null
        events = null
    }
}
