package com.bravilia.aa.nativeapp

import android.media.MediaMetadataRetriever
import java.io.File

/** Length in seconds of a recorded or downloaded voice file; null when its container can't be read. */
internal fun chatAudioDuration(file: File): Double? = runCatching {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(file.path)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.takeIf { it > 0 }?.let { it / 1000.0 }
    } finally {
        retriever.release()
    }
}.getOrNull()

/**
 * Whether a recorded voice file is a whole MPEG-4 container (an "ftyp" box first), the form the
 * server's audio/mp4 upload takes; MediaRecorder's MPEG_4 output needs no rewriting.
 */
internal fun normalizeChatAudioContainer(file: File): Boolean = runCatching {
    file.inputStream().use { input ->
        val head = ByteArray(8)
        input.read(head) == 8 && String(head, 4, 4, Charsets.US_ASCII) == "ftyp"
    }
}.getOrDefault(false)
