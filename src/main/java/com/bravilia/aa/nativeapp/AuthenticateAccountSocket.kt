package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun CoroutineScope.authenticateAccountSocket(
  socket: Socket,
  profile: Profile,
  chatSession: String
): JSONObject? {
  // Returns null without attempting authentication when the connection fails.
  if (!awaitConnection(socket)) return null
  return authenticateStorefront(socket, profile, chatSession)
}
