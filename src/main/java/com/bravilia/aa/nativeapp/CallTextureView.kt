package com.bravilia.aa.nativeapp

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.TextureView

import org.webrtc.EglBase
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.SurfaceEglRenderer
import org.webrtc.VideoTrack

/**
 * Draws a video track into a plain [TextureView] (its view matrix is its transform, so it clips
 * like any view) and owns the surface that TextureView manages, through a [SurfaceEglRenderer] on
 * the shared EGL context.
 */
internal class CallTextureView(
    context: Context,
    egl: EglBase.Context,
    private val track: VideoTrack,
) : TextureView(context),
    TextureView.SurfaceTextureListener,
    RendererCommon.RendererEvents {
    private val renderer = SurfaceEglRenderer("call-texture")
    private var released = false
    private var frameAspect = 0f

    init {
        // Not opaque, so the bands left outside the fitted frame show what is behind the view.
        isOpaque = false
        renderer.init(egl, this, EglBase.CONFIG_PLAIN, GlRectDrawer())
        surfaceTextureListener = this
        track.addSink(renderer)
    }

    fun setMirrored(mirror: Boolean) = renderer.setMirror(mirror)

    fun releaseRenderer() {
        // A second call returns here, so the renderer is never released twice.
        if (released) return
        released = true
        // The listener is cleared first so later surface callbacks no longer reach the released
        // renderer.
        surfaceTextureListener = null
        // A failing removeSink is ignored so the renderer release still runs.
        runCatching { track.removeSink(renderer) }
        renderer.release()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        renderer.createEglSurface(surface)
        scaleToFit(width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = scaleToFit(width, height)

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        renderer.releaseEglSurface { surface.release() }
        // Returning false leaves releasing the SurfaceTexture to the renderer's callback above.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    override fun onFirstFrameRendered() = Unit

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        if (videoWidth <= 0 || videoHeight <= 0) return
        // At rotation 90 or 270, width and height swap: 640x480 at rotation 90 gives 0.75.
        val aspect = if (rotation % 180 == 0) {
            videoWidth.toFloat() / videoHeight
        } else {
            videoHeight.toFloat() / videoWidth
        }
        // post runs the update on the UI thread; the released check drops an update arriving after
        // release.
        post {
            if (released) return@post
            frameAspect = aspect
            renderer.setLayoutAspectRatio(aspect)
            scaleToFit(width, height)
        }
    }

    /**
     * Contain-fit. TextureView has no resize mode: it stretches the source to the bounds. Scaling
     * the view's matrix by the aspect ratio through the center fits the whole frame.
     */
    private fun scaleToFit(width: Int, height: Int) {
        // Skipped until a frame size is known and while the view has no size.
        if (frameAspect <= 0f || width <= 0 || height <= 0) return
        val viewAspect = width.toFloat() / height.toFloat()
        val matrix = Matrix()
        // Example: a 16:9 frame (1.78) in a square view scales x by 1 and y by 0.5625 about the
        // center.
        matrix.setScale(
            (frameAspect / viewAspect).coerceAtMost(1f),
            (viewAspect / frameAspect).coerceAtMost(1f),
            width / 2f,
            height / 2f,
        )
        setTransform(matrix)
    }
}
