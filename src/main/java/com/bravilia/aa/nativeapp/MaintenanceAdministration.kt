/*
 * Reads and saves maintenance status over whichever socket is currently bound. bind replaces that
 * socket, and unbind clears it only if it is still the same one. A reply counts only while its
 * socket stays bound.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class MaintenanceAdministration(val session: Session) {
    private val peer = MutableStateFlow<Socket?>(null)

    fun bind(socket: Socket) {
        peer.value = socket
    }

    fun unbind(socket: Socket) {
        // compareAndSet keeps a newer socket bound if an older one unbinds late.
        peer.compareAndSet(socket, null)
    }

    suspend fun read(): MaintenanceStatus? {
        // Waits up to three seconds for a socket and three more for the reply; either timeout
        // returns null.
        val socket = withTimeoutOrNull(3000L) { peer.filterNotNull().first() } ?: return null
        val response = withTimeoutOrNull(3000L) { socket.awaitAck("maintenance:get", JSONObject()) } ?: return null
        // A reply is only used while the socket it came from is still bound.
        return response.maintenanceStatus(session.profile.organization)?.takeIf { peer.value === socket }
    }

    suspend fun save(active: Boolean, draft: String): MaintenanceStatus? {
        val socket = peer.value ?: return null
        val chat = session.chatSession ?: return null
        val sanitized = draft.trim()
        // Only an organization root may save, and the trimmed draft must fit in 65,535 UTF-8
        // bytes.
        if (!session.profile.isOrganizationRoot || sanitized.encodeToByteArray().size > 65_535) return null
        val response = socket.awaitVerifiedAccountAck(
            "maintenance:verified:set",
            chat,
            JSONObject().put("active", active).put("message", sanitized),
        ) ?: return null
        return response.maintenanceStatus(session.profile.organization)?.takeIf { peer.value === socket }
    }
}
