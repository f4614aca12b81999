/*
 * Emits nosales:lastReportDates with an empty JSON object and suspends for the acknowledgement.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import org.json.JSONObject

internal suspend fun requestReportDates(socket: Socket) =
    socket.awaitAck("nosales:lastReportDates", JSONObject())
