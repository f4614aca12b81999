package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.MediaStream

/** The test tag of the call's full-screen video surfaces (a waiting slot adds its name). */
internal object RennConfig {
    const val COMPOSE_TEST_TAG = "webrtc-video"
}

/** The active call's local and remote media streams that the full-screen surfaces draw; null while there is none. */
internal class CallVideoStreams {
    var local by mutableStateOf<MediaStream?>(null)
    var remote by mutableStateOf<MediaStream?>(null)
}

internal val activeCallVideoStreams = CallVideoStreams()

/**
 * Draws [stream]'s first video track on the process's shared EGL context (a [CallTextureView]);
 * nothing while the stream has no video track.
 */
@Composable
internal fun WebRTCVideoView(stream: MediaStream, modifier: Modifier, mirror: Boolean, opaque: Boolean) {
    val track = stream.videoTracks.firstOrNull() ?: return
    key(track) {
        AndroidView(
            factory = { CallTextureView(it, AndroidRtc.egl.eglBaseContext, track).apply { isOpaque = opaque } },
            update = { it.setMirrored(mirror) },
            modifier = modifier,
            onRelease = CallTextureView::releaseRenderer,
        )
    }
}
