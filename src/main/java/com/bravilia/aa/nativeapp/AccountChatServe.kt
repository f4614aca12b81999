/*
 * Passes a queued request's event and body to awaitAck and returns its reply.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import org.json.JSONObject

internal suspend fun Socket.serve(request: AccountChat.Request): JSONObject? = awaitAck(request.event, request.body)
