/*
 * Keeps chat voice notes under the no-backup directory, one folder per origin and session, and
 * starts microphone recordings there. start picks a new id, resolves it through file, makes the
 * folder, then configures a mono AAC recorder capped below maxBytes.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.UUID

/// Голосовые заметки чата в private no-backup пространстве, разделённом по origin и сессии.
class ChatVoiceFiles(
    private val context: Context,
    private val origin: String,
    private val folder: String = "chat/voice",
    /// Предел полного m4a-контейнера; запись останавливается на 64 КиБ раньше.
    private val maxBytes: Long = 25L * 1024 * 1024,
) {
    fun file(session: Session, id: String): File? {
        // Round-tripping through UUID rejects anything but the canonical lowercase form, so only
        // hex digits and hyphens reach the file name.
        val parsed = runCatching { UUID.fromString(id).toString() }.getOrNull()
        if (parsed != id) return null
        return File(context.noBackupFilesDir, "$folder/${culinaryScope(origin, session)}/$id.m4a")
    }

    /** Запись с микрофона требует разрешения RECORD_AUDIO. */
    @Suppress("DEPRECATION")
    fun start(session: Session): ChatVoiceRecording {
        val id = UUID.randomUUID().toString()
        val output = checkNotNull(file(session, id))
        val directory = checkNotNull(output.parentFile)
        // The second isDirectory check accepts a folder that appeared after the first check, since
        // mkdirs returns false for an existing directory.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            throw IOException("Cannot open the voice recording directory")
        }
        val recorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioChannels(1)
            recorder.setAudioSamplingRate(44_100)
            recorder.setAudioEncodingBitRate(64_000)
            // With the default 25 MiB this is 26,148,864 bytes, about 54 minutes at 64 kbit/s.
            recorder.setMaxFileSize(maxBytes - 64 * 1024)
            recorder.setOutputFile(output.absolutePath)
            recorder.prepare()
            recorder.start()
            return ChatVoiceRecording(id, output, recorder, SystemClock.elapsedRealtime(), maxBytes)
        } catch (failure: Exception) {
            // A failed setup releases the recorder and deletes any partial file before rethrowing.
            recorder.release(); output.delete(); throw failure
        }
    }
}
