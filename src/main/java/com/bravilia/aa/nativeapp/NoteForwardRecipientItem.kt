/*
 * Draws the recipient row at a given list index. It passes whether the recipient's id is selected,
 * false as the third argument, and whether no send is in progress. The row's click selects that id
 * in the model.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class NoteForwardRecipientItem(
    private val items: List<Any?>,
    private val forward: NoteForward,
    private val palette: TaskPalette,
    private val model: SessionViewModel,
) {
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val recipient = items[index] as NoteRecipient
        ForwardRecipient(
            recipient,
            recipient.id in forward.selected,
            false,
            !forward.sending,
            palette,
            { model.selectNoteForwardRecipient(recipient.id) },
        )
    }
}
