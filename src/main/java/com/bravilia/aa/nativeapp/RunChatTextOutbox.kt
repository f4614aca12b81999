/*
 * Sends a session's queued outbox entries each time a conflated trigger fires. Entries with photos
 * or voice go through the photo sender, and plain text goes through the chat. A start-up nudge and
 * a peer collector feed the trigger, and a watch coroutine also gets it. Confirmed messages are
 * merged into the open conversation screen before the entry is confirmed and its attachments are
 * removed. Storage failures show up as a send error on the screen.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.runChatTextOutbox(
    chat: AccountChat,
    model: SessionViewModel,
) {
    val session = chat.session
    val outbox = model.chatOutbox(session)
    // Conflated, so a burst of wake-ups collapses into one pass over the outbox, and trySend from
    // the feeders never suspends.
    val trigger = Channel<Unit>(Channel.CONFLATED)
    launch { feedChatTextOutboxTrigger(chat, trigger) }
    launch { runChatTextOutboxWatch(outbox, model, session, trigger) }
    launch { drainChatTextOutboxPeer(chat, trigger) }
    for (unused in trigger) {
        // With no socket the pass is skipped, and drainChatTextOutboxPeer triggers again once a
        // peer appears.
        if (chat.peer.value == null) continue
        // A storage failure or a lost connection abandons the batch until the next trigger.
        val outcome = try {
            for (queued in outbox.eligible()) {
                val photos = model.chatPhotos
                val sent = if (queued.photoIds.isNotEmpty() || queued.voice != null) {
                    photos.send(session, queued)
                } else {
                    chat.sendText(queued)
                }
                when (sent) {
                    is ChatTextDelivery.Confirmed -> {
                        model.messengerFor(session)?.takeIf {
                            it.conversation?.id == queued.conversationId
                        }?.let { messenger ->
                            val known = HashSet<String>()
                            // Keeps the first copy of each id, so the screen's messages [a, b]
                            // plus a sent b stay [a, b].
                            val merged = buildList {
                                (messenger.messages + sent.message).forEach { message ->
                                    if (known.add(message.id)) add(message)
                                }
                            }
                            model.mutableScreen.value = messenger.copy(
                                messages = merged,
                            )
                        }
                        // Photos and the voice file are removed only after the entry is confirmed,
                        // so a storage exception here leaves them in place.
                        outbox.confirm(queued.id)
                        if (queued.photoIds.isNotEmpty()) {
                            photos.remove(session, queued.photoIds)
                        }
                        queued.voice?.let { voice ->
                            withContext(Dispatchers.IO) {
                                deleteChatVoiceFile(model, session, voice)
                            }
                        }
                    }
                    ChatTextDelivery.Rejected -> outbox.recordFailure(queued, permanent = true)
                    ChatTextDelivery.Unconfirmed -> outbox.recordFailure(queued, permanent = false)
                    // Ends the pass, leaves the remaining entries queued and shows no error,
                    // because outcome stays null.
                    ChatTextDelivery.Disconnected -> break
                }
            }
            null
        } catch (e: SQLiteException) {
            R.string.storage_error
        }
        // Only a storage error reaches the screen, and only when the open conversation can still
        // be found.
        val message = outcome ?: continue
        val messenger = model.messengerFor(session) ?: continue
        val conversationId = messenger.conversation?.id ?: continue
        val current = model.messengerFor(session)?.takeIf {
            it.conversation?.id == conversationId
        } ?: continue
        model.mutableScreen.value = current.copy(
            sendError = message,
        )
    }
}

/** Wakes the outbox once when it starts, so texts queued in an earlier run are sent. */
private fun feedChatTextOutboxTrigger(chat: AccountChat, trigger: Channel<Unit>) {
    if (chat.peer.value != null) trigger.trySend(Unit)
}

/** Wakes the outbox each time the chat gets a (new) socket, so what waited while offline goes out. */
private suspend fun drainChatTextOutboxPeer(chat: AccountChat, trigger: Channel<Unit>) {
    chat.peer.collect { peer -> if (peer != null) trigger.trySend(Unit) }
}
