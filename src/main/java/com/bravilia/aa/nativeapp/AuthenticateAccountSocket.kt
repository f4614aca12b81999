/*
 * Waits for the socket to connect, then authenticates the storefront on it; returns null when the
 * connection fails.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun CoroutineScope.authenticateAccountSocket(
  socket: Socket,
  profile: Profile,
  chatSession: String?
): JSONObject? {
  if (!socket.awaitConnection()) return null
  return socket.authenticateStorefront(profile, chatSession)
}
