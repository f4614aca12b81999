/*
 * Keeps a socket only if the session has a chat session when it is bound; publish sends an
 * acknowledged event over that socket if the profile can edit role permissions.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import org.json.JSONObject

class RolePermissionNotifications(val session: Session) {
    private var peer: Socket? = null

    fun bind(socket: Socket) {
        if (session.chatSession != null) peer = socket
    }

    fun unbind(socket: Socket) {
        // Compares by identity, so unbinding a different socket leaves the current one bound.
        if (peer === socket) peer = null
    }

    suspend fun publish() {
        if (!session.profile.canEditRolePermissions) return
        val chat = session.chatSession ?: return
        val s = peer ?: return
        s.awaitVerifiedAccountAck(
            "role_permissions:verified:publish",
            chat,
            JSONObject(),
        )
    }
}
