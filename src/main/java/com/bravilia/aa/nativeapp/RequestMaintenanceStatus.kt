/*
 * Emits maintenance:get with an empty JSON object and suspends for the acknowledgement.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import org.json.JSONObject

internal suspend fun requestMaintenanceStatus(socket: Socket) =
    socket.awaitAck("maintenance:get", JSONObject())
