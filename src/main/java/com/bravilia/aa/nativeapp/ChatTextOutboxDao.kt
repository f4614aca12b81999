/*
 * Declares the queries for a per-scope outbox of pending chat messages. Drafts are enqueued, read
 * back oldest first, given an attempt count or a failed flag, reset by retry and deleted once
 * confirmed.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatTextOutboxDao {
    @Insert
    suspend fun enqueue(draft: PendingChatText)

    @Query("SELECT * FROM chat_text_outbox WHERE scope = :scope ORDER BY createdAt, id")
    fun observe(scope: String): Flow<List<PendingChatText>>

    /**
     * Leaves out drafts marked failed; retry makes such a draft eligible again.
     */
    @Query("SELECT * FROM chat_text_outbox WHERE scope = :scope AND failed = 0 ORDER BY createdAt, id")
    suspend fun eligible(scope: String): List<PendingChatText>

    @Query("SELECT * FROM chat_text_outbox WHERE scope = :scope AND conversationId = :conversation ORDER BY createdAt, id")
    suspend fun forConversation(scope: String, conversation: String): List<PendingChatText>

    @Query("DELETE FROM chat_text_outbox WHERE scope = :scope AND id = :id")
    suspend fun confirm(scope: String, id: String)

    /**
     * Sets absolute values, so the caller passes the new count rather than an increment.
     */
    @Query("UPDATE chat_text_outbox SET attempts = :attempts, failed = :failed WHERE scope = :scope AND id = :id")
    suspend fun recordAttempt(scope: String, id: String, attempts: Int, failed: Boolean)

    @Query("UPDATE chat_text_outbox SET attempts = 0, failed = 0 WHERE scope = :scope AND id = :id AND failed = 1")
    suspend fun retry(scope: String, id: String)
}
