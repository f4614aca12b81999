package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.catch

// The outbox watch — render pending/failed rows for the open conversation, and
// wake the replay loop only when there's something *new* to deliver.
internal suspend fun runChatTextOutboxWatch(
    outbox: ChatTextOutbox,
    model: SessionViewModel,
    session: Session,
    replay: Channel<Unit>,
) {
    // An SQLiteException ends the watch quietly instead of failing the caller; anything else is
    // rethrown.
    outbox.observe()
        .catch { if (it !is SQLiteException) throw it }
        .collect { pending ->
            val id = model.messengerFor(session)?.conversation?.id
            if (id != null) {
                // Screen is updated only while the messenger still shows that conversation.
                val messenger = model.messengerFor(session)?.takeIf { it.conversation?.id == id }
                if (messenger != null) {
                    model.mutableScreen.value =
                        messenger.copy(pending = pending.filter { it.conversationId == id })
                }
            }
            // Only never-attempted, unfailed rows count as new, so retries don't re-wake replay.
            if (pending.any { !it.failed && it.attempts == 0 }) replay.trySend(Unit)
        }
}
