// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc.audio

import android.content.Context
import android.media.AudioDeviceInfo

/** The audio device module: it records and plays nothing; it keeps the input device chosen. */
class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    var preferredInputDevice: AudioDeviceInfo? = null
        private set

    fun setPreferredInputDevice(preferredInputDevice: AudioDeviceInfo?) {
        this.preferredInputDevice = preferredInputDevice
    }

    override fun release() = Unit

    class Builder internal constructor(private val context: Context) {
        fun setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler: Boolean) = this

        fun setUseHardwareNoiseSuppressor(useHardwareNoiseSuppressor: Boolean) = this

        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic fun builder(context: Context) = Builder(context)
    }
}
