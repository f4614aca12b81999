/*
 * Stops a MediaRecorder session, always releases it, and then either turns the output file into a
 * voice draft or deletes it.
 */
package com.bravilia.aa.nativeapp

import android.media.MediaRecorder
import java.io.File

class ChatVoiceRecording(
    private val id: String,
    private val target: File,
    private val recorder: MediaRecorder,
    val startedAt: Long,
    private val maxBytes: Long,
) {
    fun end(keep: Boolean): ChatVoiceDraft? {
        val duration = try {
            val clean = try {
                recorder.stop()
                true
            } catch (_: RuntimeException) {
                // A failed stop is tolerated only when discarding. When keeping, it marks the file
                // unusable.
                !keep
            } catch (error: Throwable) {
                recorder.release()
                throw error
            }
            recorder.release()
            // Produces a duration only if stop succeeded, the size is within 1..maxBytes,
            // chatAudioDuration returns a value and normalizeChatAudioContainer returns true.
            // Otherwise the file is deleted.
            target.length()
                .takeIf { keep && clean && it in 1..maxBytes }
                ?.let { chatAudioDuration(target) }
                ?.takeIf { normalizeChatAudioContainer(target) }
        } catch (error: Throwable) {
            target.delete()
            throw error
        }
        if (duration == null) {
            target.delete()
            return null
        }
        return ChatVoiceDraft(id, duration)
    }
}
