/*
 * Lists microphones, audio outputs and cameras as id/label options for calls, and resolves chosen
 * ids back to devices. Audio devices are keyed by string ids built from their type, so a later
 * device of the same kind replaces an earlier one. Cameras come from the WebRTC enumerator, with
 * sensor orientation taken from camera2 or, failing that, the legacy Camera API. The same legacy
 * data maps a Flutter camera index to a WebRTC id. Each call queries the system again, and nothing
 * is cached.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator

class AndroidCallDevices (
    private val context: Context,
    private val audio: AudioManager
) {
    /**
     * orientation is null when neither camera2 nor a facing-matched legacy entry supplies one.
     */
    private data class CameraInfo(val id: String, val facing: String, val orientation: Int?)

    fun options(kind: CallDeviceKind): List<CallDeviceOption> = when (kind) {
        CallDeviceKind.Microphone -> microphones().map { (id, device) ->
            CallDeviceOption(id, microphoneLabel(device))
        }
        CallDeviceKind.Speaker -> outputs().map { (id, device) ->
            val label = when (id) {
                "speaker" -> "Speakerphone"
                "earpiece" -> "Earpiece"
                else -> device.productName.toString()
            }
            // Falls back to the id when the product name is blank.
            CallDeviceOption(id, label.ifBlank { id })
        }
        CallDeviceKind.Camera -> cameras()
    }

    fun microphone(id: String): AudioDeviceInfo? = microphones()[id]
    fun output(id: String): AudioDeviceInfo? = outputs()[id]

    fun cameraEnumerator(): CameraEnumerator {
        return if (Camera2Enumerator.isSupported(context)) Camera2Enumerator(context)
        else Camera1Enumerator(false)
    }

    /**
     * The camera at the same position in the WebRTC list wins if its legacy facing and orientation
     * match. Otherwise exactly one camera must match. For example, if the legacy entry is back/90
     * and two WebRTC cameras are back/90, the result is null.
     */
    fun cameraForFlutterIndex(index: Int): String? {
        // Null when the legacy API has no camera at this index or throws.
        val legacy = legacyCamera(index) ?: return null
        val infos = cameraInfo()
        infos.getOrNull(index)?.let { candidate ->
            if (candidate.facing == legacy.first && candidate.orientation == legacy.second) {
                return candidate.id
            }
        }
        return infos.singleOrNull {
            it.facing == legacy.first && it.orientation == legacy.second
        }?.id
    }

    private fun cameras(): List<CallDeviceOption> =
        cameraInfo().mapIndexed { index, info ->
            val suffix = info.orientation?.let { ", Orientation $it" }.orEmpty()
            CallDeviceOption(info.id, "Camera $index, Facing ${info.facing}$suffix")
        }

    private fun cameraInfo(): List<CameraInfo> {
        val enumerator = cameraEnumerator()
        val manager = context.getSystemService(CameraManager::class.java)
        return enumerator.deviceNames.mapIndexed { index, id ->
            val facing = when {
                enumerator.isFrontFacing(id) -> "front"
                enumerator.isBackFacing(id) -> "back"
                else -> "external"
            }
            // Camera2 failures become null. The legacy value at the same index is used only when
            // its facing agrees, so an unrelated camera's orientation is not borrowed.
            val orientation = runCatching {
                manager.getCameraCharacteristics(id).get(CameraCharacteristics.SENSOR_ORIENTATION)
            }.getOrNull()
                ?: legacyCamera(index)?.takeIf { it.first == facing }?.second
            CameraInfo(id, facing, orientation)
        }
    }

    private fun legacyCamera(index: Int): Pair<String, Int>? = runCatching {
        val info = android.hardware.Camera.CameraInfo()
        android.hardware.Camera.getCameraInfo(index, info)
        // Any facing other than front is reported as back.
        val facing = if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            "front"
        } else "back"
        facing to info.orientation
    }.getOrNull()

    private fun microphones(): Map<String, AudioDeviceInfo> =
        audio.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .mapNotNull { device ->
                val id = when (device.type) {
                    // Several built-in mics stay distinct through their address. Below API 28 the
                    // address is empty, so all of them share "microphone-" and collapse into one
                    // entry.
                    AudioDeviceInfo.TYPE_BUILTIN_MIC -> "microphone-${address(device)}"
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth"
                    AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired-headset"
                    // USB inputs use the address, or the product name when the address is blank.
                    AudioDeviceInfo.TYPE_USB_DEVICE,
                    AudioDeviceInfo.TYPE_USB_HEADSET -> "usb-${address(device).ifBlank { device.productName.toString() }}"
                    else -> null
                } ?: return@mapNotNull null
                id to device
            }
            .toMap()

    private fun microphoneLabel(device: AudioDeviceInfo): String = when (device.type) {
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Wired Headset Microphone"
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Built-in Microphone (${address(device)})"
        else -> device.productName.toString()
    }

    /**
     * buildMap keeps the last device put for each id. Entries are then sorted by rank, and
     * associate keeps that order. For example, earpiece, speaker, bluetooth become bluetooth,
     * speaker, earpiece.
     */
    private fun outputs(): Map<String, AudioDeviceInfo> = buildMap {
        // From API 31 only communication devices are listed; earlier versions list every output.
        val devices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.availableCommunicationDevices
        } else {
            audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).asList()
        }
        devices.forEach { device ->
            val id = when (device.type) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired-headset"
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth"
                // USB outputs share the wired-headset id and hearing aids the bluetooth id, so
                // they can replace a headset put earlier.
                AudioDeviceInfo.TYPE_USB_DEVICE -> "wired-headset"
                AudioDeviceInfo.TYPE_USB_HEADSET -> "wired-headset"
                AudioDeviceInfo.TYPE_HEARING_AID -> "bluetooth"
                else -> null
            } ?: return@forEach
            put(id, device)
        }
    }.entries.sortedBy { (id, _) -> outputSortRank(id) }.associate { it.toPair() }

    /**
     * Earpiece and any unranked id share the last rank.
     */
    private fun outputSortRank(id: String): Int {
        return when (id) {
            "bluetooth" -> 0
            "wired-headset" -> 1
            "speaker" -> 2
            else -> 3
        }
    }

    /**
     * Empty below API 28, where the address is not read.
     */
    private fun address(device: AudioDeviceInfo): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) device.address else ""
}
