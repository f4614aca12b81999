/*
 * A no-argument callback that starts the model's note-forward send when invoked.
 */
package com.bravilia.aa.nativeapp

private class NoteForwardSendAction(
    private val model: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        model.sendNoteForward()
    }
}
