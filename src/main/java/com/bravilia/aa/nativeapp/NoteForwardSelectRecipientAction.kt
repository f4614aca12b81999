/*
 * A callback that passes this recipient's id to the model's note-forward recipient selection.
 */
package com.bravilia.aa.nativeapp

internal class NoteForwardSelectRecipientAction(
    private val model: SessionViewModel,
    private val recipient: NoteRecipient,
) : () -> Unit {
    override fun invoke() {
        model.selectNoteForwardRecipient(recipient.id)
    }
}
