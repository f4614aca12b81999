/*
 * Serves managed-user commands by handing the socket to the channel.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket

internal suspend fun runManagedUserCommands(channel: ManagedUserChannel, socket: Socket) {
  channel.serve(socket)
}
