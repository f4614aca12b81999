// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule

/** Makes the call's sources, tracks and peer connections. */
class PeerConnectionFactory private constructor() {
    private var disposed = false
    private var tracks = 0

    class InitializationOptions private constructor() {
        class Builder internal constructor(private val context: Context) {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(applicationContext: Context) = Builder(applicationContext)
        }
    }

    class Builder internal constructor() {
        /**
         * The audio device module and codec factories are ignored, while the library builds its
         * factory around them.
         */
        fun setAudioDeviceModule(audioDeviceModule: AudioDeviceModule) = this

        fun setVideoEncoderFactory(encoderFactory: DefaultVideoEncoderFactory) = this

        fun setVideoDecoderFactory(decoderFactory: DefaultVideoDecoderFactory) = this

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    private fun checkAlive() = check(!disposed) { "PeerConnectionFactory has been disposed." }

    fun createAudioSource(constraints: MediaConstraints): AudioSource {
        checkAlive()
        return AudioSource()
    }

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack {
        checkAlive()
        return AudioTrack(id)
    }

    fun createVideoSource(isScreencast: Boolean): VideoSource {
        checkAlive()
        return VideoSource(isScreencast)
    }

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack {
        checkAlive()
        return VideoTrack(id)
    }

    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? {
        checkAlive()
        return PeerConnection(rtcConfig, observer)
    }

    fun dispose() {
        disposed = true
    }

    companion object {
        @Volatile private var initialized = false

        @JvmStatic fun initialize(options: InitializationOptions) {
            // No native library is loaded, unlike the library's initialize; only the call is
            // recorded.
            initialized = true
        }

        @JvmStatic fun builder() = Builder()
    }
}
