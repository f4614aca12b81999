/*
 * A no-argument callback that calls the model's note-forward self toggle when invoked.
 */
package com.bravilia.aa.nativeapp

private class NoteForwardToggleSelfAction(
    private val model: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        model.toggleNoteForwardSelf()
    }
}
