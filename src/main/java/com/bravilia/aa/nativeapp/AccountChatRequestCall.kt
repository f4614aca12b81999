/*
 * Sends an envelope under the event with the chat:verified: prefix and returns awaitAck's reply.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import org.json.JSONObject

internal suspend fun Socket.requestCall(
	event: String,
	envelope: JSONObject?,
): JSONObject? = awaitAck("chat:verified:$event", envelope!!)
