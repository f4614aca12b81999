/*
 * Suspends until the chat peer connects (true) or the screen leaves the given session (false).
 * Both flows are re-checked on each emission.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

internal suspend fun SessionViewModel.isNotifiedCallConnected(
    chat: AccountChat,
    session: Session
) : Boolean? = combine(chat.peer, mutableScreen) { peer, current ->
    when {
        current.accountHome?.session !== session -> false
        peer?.connected() == true -> true
        else -> null
    }
}.first { it != null }
