/*
 * Sealed result of a chat mutation: one confirmed message, or one of three outcomes without one.
 */
package com.bravilia.aa.nativeapp

sealed interface ChatMutationResult {
    data class Confirmed(val message: ChatMessage) : ChatMutationResult

    data object Rejected : ChatMutationResult

    data object Unavailable : ChatMutationResult

    data object Conflict : ChatMutationResult
}
