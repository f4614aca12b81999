/*
 * Plays one chat voice clip at a time through MediaPlayer and exposes the clip's id, play state,
 * position and duration as Compose state. toggle either pauses or resumes the active clip, or
 * closes the current player, resolves the new file and prepares a fresh player asynchronously.
 * From there the prepared, seek-complete, completion and error listeners drive playback.
 * closePlayer bumps a revision counter, so a resolve or callback that belongs to an older player
 * is ignored. With rememberPosition set, clips left mid-play keep bookmarks and resume by seeking
 * before start. Callers should call tick while playing and release when done.
 */
package com.bravilia.aa.nativeapp

import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

class ChatVoicePlayback(
    private val rememberPosition: Boolean = false,
) {
    /**
     * Saved per clip id, with position and duration in milliseconds as MediaPlayer reports them.
     */
    private data class Bookmark(val position: Int, val duration: Int)

    private var player: MediaPlayer? = null
    /**
     * Incremented by every closePlayer. toggle snapshots it before suspending, so it can tell
     * afterwards that another toggle or close happened in the meantime.
     */
    private var revision = 0L
    /**
     * Becomes true only after start succeeds on the current player. Until then, taps on the same
     * clip are ignored.
     */
    private var ready = false
    private val bookmarks = mutableStateMapOf<String, Bookmark>()

    var active by mutableStateOf<String?>(null)
        private set

    var playing by mutableStateOf(false)
        private set

    var position by mutableStateOf(0)
        private set

    var duration by mutableStateOf(0)
        private set

    /**
     * Uses the live position of the active clip when its duration is known, otherwise its
     * bookmark, otherwise 0. For example, 15000 of 60000 gives 0.25.
     */
    fun progress(id: String): Float =
        when {
            active == id && duration > 0 -> Bookmark(position, duration)
            else -> bookmarks[id]
        }
            ?.let { (it.position.toFloat() / it.duration).coerceIn(0f, 1f) }
            ?: 0f

    suspend fun toggle(id: String, resolve: suspend () -> File?, onFailure: () -> Unit) {
        if (active == id) {
            val current = player
            if (current == null || !ready) return
            try {
                if (playing) {
                    current.pause()
                    // Stored here because tick only refreshes position while playing.
                    position = current.currentPosition
                } else {
                    current.start()
                }
                playing = !playing
            } catch (_: IllegalStateException) {
                closePlayer()
                onFailure()
            }
            return
        }

        // Bookmarks the outgoing clip only when positions are remembered and its duration is
        // known. tick refreshes the position first.
        active
            ?.takeIf { rememberPosition && duration > 0 }
            ?.also {
                tick()
                bookmarks[it] = Bookmark(position, duration)
            }
        // closePlayer clears active and bumps revision, so the snapshot and the new id are taken
        // after it.
        closePlayer()
        val current = revision
        active = id

        val audio = try {
            resolve()
        } catch (error: IOException) {
            if (current == revision) {
                closePlayer()
                onFailure()
            }
            return
        } catch (error: CancellationException) {
            if (current == revision) {
                closePlayer()
            }
            throw error
        }
        // Another toggle or close happened while the file was being resolved.
        if (current != revision) {
            return
        }
        if (audio == null) {
            closePlayer()
            onFailure()
            return
        }
        val created = MediaPlayer()
        player = created
        try {
            created.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            created.setDataSource(audio.absolutePath)
            fun start(player: MediaPlayer) {
                try {
                    player.start()
                    ready = true
                    playing = true
                } catch (_: IllegalStateException) {
                    closePlayer()
                    onFailure()
                }
            }

            created.setOnPreparedListener { prepared ->
                if (player != prepared) return@setOnPreparedListener
                try {
                    duration = maxOf(prepared.duration, 0)
                    // Resumes only from a bookmark strictly between 0 and duration. A bookmark of
                    // 0, or one at or past the end, starts from the beginning.
                    position = bookmarks[id]?.position
                        ?.takeIf { it > 0 && it < duration } ?: 0
                    if (position == 0) {
                        start(prepared)
                    } else {
                        // Starting waits for the seek-complete listener, which starts the player
                        // only while it is not yet ready.
                        prepared.seekTo(position)
                    }
                } catch (_: IllegalStateException) {
                    closePlayer()
                    onFailure()
                }
            }
            created.setOnSeekCompleteListener { seeked ->
                if (player == seeked && !ready) {
                    start(seeked)
                }
            }
            created.setOnCompletionListener { completed ->
                if (player == completed) {
                    if (rememberPosition && duration > 0) {
                        // A finished clip is bookmarked at 0, so its progress shows empty and it
                        // replays from the start.
                        bookmarks[id] = Bookmark(0, duration)
                    }
                    closePlayer()
                }
            }
            created.setOnErrorListener { errored, _, _ ->
                if (player == errored) {
                    closePlayer()
                    onFailure()
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            created.prepareAsync()
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            closePlayer()
            onFailure()
        } catch (error: RuntimeException) {
            closePlayer()
            onFailure()
        }
    }

    fun tick() {
        if (playing) {
            position = runCatching { player?.currentPosition ?: 0 }.getOrDefault(0)
        }
    }

    fun release() {
        closePlayer()
        bookmarks.clear()
    }

    private fun closePlayer() {
        revision += 1
        val stopped = player
        player = null
        ready = false
        active = null
        playing = false
        position = 0
        duration = 0
        // Released after player is nulled, so the listeners' identity checks ignore any late
        // callbacks from the released player.
        stopped?.release()
    }
}
