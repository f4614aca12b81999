/*
 * Persists outgoing chat drafts through the DAO, confining every read and update to one scope
 * string. The scope is built from the endpoint and the session profile. enqueue stores and returns
 * a new draft, eligible and forConversation read drafts back, and confirm, recordFailure and retry
 * change a draft by its id within that scope.
 */
package com.bravilia.aa.nativeapp

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray

internal class ChatTextOutbox(
    private val dao: ChatTextOutboxDao,
    endpoint: String,
    session: Session
) {
    // JSON keeps the components explicit and collision-free.
    private val scope = session.profile.run {
        JSONArray(
            listOf(
                endpoint,
                organization,
                id,
                username,
                role,
                storeCode ?: ""
            )
        ).toString()
    }

    fun observe(): Flow<List<PendingChatText>> = dao.observe(scope)

    suspend fun enqueue(
        conversation: String,
        text: String,
        reply: ChatMessage?,
        photos: List<String> = emptyList(),
        voice: ChatVoiceDraft? = null
    ): PendingChatText {
        // Photo ids are stored as a JSON array string. Without a reply, replyId and quote stay
        // null.
        val draft = PendingChatText(
            scope = scope,
            id = UUID.randomUUID().toString(),
            conversationId = conversation,
            content = text,
            replyId = reply?.id,
            quote = reply?.previewText,
            createdAt = System.currentTimeMillis(),
            photoList = JSONArray(photos).toString(),
            voiceId = voice?.id,
            voiceSeconds = voice?.duration
        )
        dao.enqueue(draft)
        return draft
    }

    suspend fun eligible(): List<PendingChatText> = dao.eligible(scope)
    suspend fun forConversation(conversation: String): List<PendingChatText> =
        dao.forConversation(scope, conversation)

    suspend fun confirm(id: String) {
        dao.confirm(scope, id)
    }

    suspend fun recordFailure(draft: PendingChatText, permanent: Boolean) {
        // A permanent failure, or the fifth attempt, stops retries: a draft at 4 attempts becomes
        // 5 and is flagged.
        val attempts = draft.attempts + 1
        dao.recordAttempt(scope, draft.id, attempts, permanent || attempts >= 5)
    }

    suspend fun retry(id: String) {
        dao.retry(scope, id)
    }
}
