/*
 * Keeps one session's emergency broadcast queue in a shared state flow and sends requests over the
 * bound socket. refresh replaces the queue from the server's active list, and acknowledge
 * dismisses its head; the two run one at a time under a mutex. After each awaited reply, identity
 * checks on socket and state drop replies that arrive late.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class EmergencyInbox(
    val session: Session,
    private val state: MutableStateFlow<EmergencyInboxState?>,
) {
    @Volatile
    private var peer: Socket? = null
    private val operations = Mutex()

    fun bind(socket: Socket) {
        // No socket is kept without a chat session, which every request needs.
        if (session.chatSession != null) peer = socket
    }

    fun unbind(socket: Socket) {
        // The identity check stops a late unbind of an old socket from clearing a newer one.
        if (peer === socket) peer = null
    }

    /**
     * Yields null unless the caller is an admin, this session is still current, and the server
     * reports success.
     */
    suspend fun adminRequest(action: String, payload: JSONObject): JSONObject? {
        if (session.profile.adminFlag != true) return null
        if (state.value?.session !== session) return null
        val socket = peer ?: return null
        val chatSession = session.chatSession ?: return null
        return socket.awaitVerifiedAccountAck("emergency:verified:$action", chatSession, payload)
            ?.takeIf {
                it.opt("success") == true &&
                    peer === socket &&
                    state.value?.session === session
            }
    }

    /**
     * Returns true if the fetched list holds an id that was absent before, and false if the
     * refresh was rejected or brought nothing new.
     */
    suspend fun refresh(): Boolean = operations.withLock {
        val socket = peer ?: return@withLock false
        val chatSession = session.chatSession ?: return@withLock false
        val currentState = state.value ?: return@withLock false
        if (currentState.session !== session) return@withLock false
        val response = socket.awaitVerifiedAccountAck(
            "emergency:verified:active",
            chatSession,
            JSONObject(),
        )
            ?.takeIf { it.opt("success") == true } ?: return@withLock false
        val rows = response.optJSONArray("broadcasts") ?: return@withLock false
        if (peer !== socket || state.value !== currentState) return@withLock false
        val broadcasts = ArrayList<EmergencyBroadcast>(rows.length())
        val ids = HashSet<Long>()
        for (index in 0 until rows.length()) {
            // One malformed row rejects the whole refresh and leaves the state untouched.
            val row = rows.optJSONObject(index) ?: return@withLock false
            // Ids must be positive and below 2^53.
            val id = row.opt("id")?.toString()?.toLongOrNull()
                ?.takeIf { it in 1 until 9_007_199_254_740_992L }
                ?: return@withLock false
            val title = row.opt("title") as? String ?: return@withLock false
            val message = row.opt("message") as? String ?: return@withLock false
            // Duplicates keep their first row, so ids [7, 7, 9] give two broadcasts.
            if (ids.add(id)) {
                broadcasts += EmergencyBroadcast(
                    id,
                    title,
                    message,
                    row.opt("sender_name") as? String ?: "",
                )
            }
        }
        // A failed dismiss stays flagged only while the same broadcast heads the queue: if head 5
        // is replaced by 6, the flag clears.
        val failed = currentState.failed &&
            currentState.broadcasts.firstOrNull()?.id == broadcasts.firstOrNull()?.id
        state.value = currentState.copy(broadcasts = broadcasts, failed = failed)
        val previous = currentState.broadcasts.mapTo(HashSet()) { it.id }
        broadcasts.any { it.id !in previous }
    }

    suspend fun acknowledge(id: Long) = operations.withLock {
        val currentState = state.value ?: return@withLock
        if (currentState.session !== session) return@withLock
        if (currentState.broadcasts.firstOrNull()?.id != id) return@withLock
        val socket = peer ?: run {
            state.value = currentState.copy(failed = true)
            return@withLock
        }
        val chatSession = session.chatSession ?: run {
            state.value = currentState.copy(failed = true)
            return@withLock
        }
        val busy = currentState.copy(acknowledging = true, failed = false)
        state.value = busy
        var pendingFailure: Throwable? = null
        try {
            val response = socket.awaitVerifiedAccountAck(
                "emergency:verified:dismiss",
                chatSession,
                JSONObject().put("broadcast_id", id),
            )
            // busy is compared by reference, so any state written during the await wins over this
            // reply.
            if (state.value !== busy) return@withLock
            state.value = if (peer === socket && response?.opt("success") == true) {
                // Rebuilt from the pre-request copy rather than busy, so the acknowledging flag is
                // not carried over.
                currentState.copy(
                    broadcasts = currentState.broadcasts.drop(1),
                    failed = false,
                )
            } else {
                currentState.copy(failed = true)
            }
        } catch (error: Throwable) {
            pendingFailure = error
        } finally {
            if (pendingFailure != null && state.value === busy) {
                state.value = currentState.copy(failed = true)
            }
        }
        if (pendingFailure != null) throw pendingFailure
    }
}
