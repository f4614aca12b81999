/*
 * Passes the socket and the read-only flag to the chat object's serve method.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket

internal suspend fun serveChatCommands(
    chat: AccountChat,
    socket: Socket,
    chatReadOnly: Boolean,
) = chat.serve(socket, chatReadOnly)
