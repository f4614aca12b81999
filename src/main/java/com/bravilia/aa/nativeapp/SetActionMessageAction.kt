/*
 * Records one chat message as the current action message by writing it into a shared MutableState.
 * Readers of that state then see the change.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState

internal class SetActionMessageAction(
    private val message: ChatMessage,
    private val actionMessage: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        actionMessage.value = message
    }
}
