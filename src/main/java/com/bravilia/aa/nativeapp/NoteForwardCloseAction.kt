/*
 * Adapts the model's note-forward close call into a plain no-argument callback.
 */
package com.bravilia.aa.nativeapp

private class NoteForwardCloseAction(
    private val model: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        model.closeNoteForward()
    }
}
