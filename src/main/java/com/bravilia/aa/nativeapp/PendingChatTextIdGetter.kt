/*
 * Key function that uses a pending chat text's id as its key.
 */
package com.bravilia.aa.nativeapp

internal object PendingChatTextIdGetter : (PendingChatText) -> String {
    override fun invoke(text: PendingChatText): String = text.id
}
