/*
 * Prepares each picked photo as a chat draft and attaches the drafts to the messenger screen, but
 * only if that screen still shows the same conversation and is still waiting for photos. Otherwise
 * the drafts are discarded. Any camera file is deleted at the end.
 */
package com.bravilia.aa.nativeapp

import android.net.Uri
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun SessionViewModel.attachChatPhotosJob(
    selectedPhotos: List<Uri>,
    session: Session,
    conversation: ChatConversation,
    cameraFile: File?,
) {
    val drafts = mutableListOf<String>()
    // This becomes true only once the drafts are handed to the screen, which tells the finally
    // block to keep them rather than remove them.
    var cleaned = false
    try {
        selectedPhotos.forEach { uri ->
            drafts += chatPhotos.prepare(session, uri)
        }
        val conversationId = conversation.id
        val current = messengerFor(session)?.takeIf { it.conversation?.id == conversationId }
        if (current != null) {
            val screen = mutableScreen
            // If preparingPhotos is already false, the screen is written back unchanged, so the
            // drafts stay unattached and are removed in finally.
            screen.value = if (current.preparingPhotos) {
                cleaned = true
                current.copy(photoDrafts = current.photoDrafts + drafts, preparingPhotos = false)
            } else {
                current
            }
        }
    } catch (error: Exception) {
        // Only I/O and permission failures become a visible error. Any other exception, including
        // cancellation, propagates after the finally block runs.
        if (error !is IOException && error !is SecurityException) throw error
        val conversationId = conversation.id
        val current = messengerFor(session)?.takeIf { it.conversation?.id == conversationId }
        if (current != null) {
            mutableScreen.value = current.copy(preparingPhotos = false, sendError = R.string.messenger_photo_prepare_failed)
        }
    } finally {
        // NonCancellable lets draft removal and file deletion finish even when the job was
        // cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            if (!cleaned) chatPhotos.remove(session, drafts)
            cameraFile?.delete()
        }
    }
}
