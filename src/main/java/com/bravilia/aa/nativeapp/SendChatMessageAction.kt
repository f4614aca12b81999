/*
 * Queues a chat message in the outbox together with the screen's reply target, photo drafts and
 * voice draft. On success it clears the composer and drafts on the messenger screen and merges in
 * the returned pending entries. If storage throws SQLiteException, the screen gets a storage error
 * instead. Both paths read the screen again after the suspending enqueue.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import androidx.compose.ui.text.input.TextFieldValue

internal class SendChatMessageAction(
    private val outbox: ChatTextOutbox,
    private val conversation: ChatConversation,
    private val text: String,
    private val current: SessionScreen.Messenger,
    private val model: SessionViewModel,
    private val session: Session,
) {
    suspend fun run() {
        try {
            val pending = outbox.enqueue(
                conversation.id,
                text,
                current.replyTo,
                current.photoDrafts,
                current.voiceDraft
            )
            // Only touch the screen if it still shows the conversation the message was queued for.
            val messenger = model.messengerFor(session)?.takeIf { it.conversation?.id == conversation.id }
            if (messenger != null) {
                // distinctBy keeps the first entry per id, so an entry already on screen wins over
                // a newly returned one with the same id.
                model.mutableScreen.value = messenger.copy(
                    composer = TextFieldValue(),
                    replyTo = null,
                    photoDrafts = emptyList(),
                    voiceDraft = null,
                    savingDraft = false,
                    pending = (messenger.pending + pending).distinctBy { it.id },
                )
            }
        } catch (e: SQLiteException) {
            val messenger = model.messengerFor(session)?.takeIf { it.conversation?.id == conversation.id }
            if (messenger != null) {
                // Composer text and drafts are left as they were; only the saving flag and the
                // error change.
                model.mutableScreen.value = messenger.copy(
                    savingDraft = false,
                    sendError = R.string.storage_error,
                )
            }
        }
    }
}
