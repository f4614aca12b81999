package com.bravilia.aa.nativeapp

/**
 * Which device list a section edits. Each kind names the preference key that holds its chosen
 * device.
 */
enum class CallDeviceKind(val preference: String) {
    /**
     * The stored choice is read by key, so renaming a key loses the saved device.
     */
    Microphone("call_media_mic_id"),
    Speaker("call_media_speaker_id"),
    Camera("call_media_camera_id"),
}
