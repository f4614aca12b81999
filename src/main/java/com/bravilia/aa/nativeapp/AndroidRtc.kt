/*
 * Builds the WebRTC pieces a call needs around one shared EGL context. audioDeviceModule
 * initialises the library once per process and then makes the audio module. factory wraps that
 * module with video encoders and decoders bound to the same EGL context. Only audioDeviceModule
 * triggers initialisation, so it has to run before factory.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The process-wide WebRTC setup calls share: one EGL context, the library initialised once, and
 * per call an audio device module and a peer connection factory built on them.
 */
internal object AndroidRtc {
    /**
     * Created on first use; both codec factories take its context, so they share one GL context.
     */
    val egl: EglBase by lazy { EglBase.create() }

    /**
     * Read and written only inside the synchronized initialize. It is set after
     * PeerConnectionFactory.initialize returns, so a throw there leaves it false and the next call
     * tries again.
     */
    private var initialized = false

    @Synchronized
    private fun initialize(context: Context) {
        if (initialized) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions(),
        )
        initialized = true
    }

    fun audioDeviceModule(context: Context): JavaAudioDeviceModule {
        initialize(context)
        return JavaAudioDeviceModule.builder(context.applicationContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
    }

    fun factory(audioDeviceModule: AudioDeviceModule): PeerConnectionFactory =
        PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
}
