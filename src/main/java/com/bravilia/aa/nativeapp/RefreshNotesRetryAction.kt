/*
 * Zero-argument callback that refreshes the notes through the model, with the same effect as
 * RefreshNotesAction.
 */
package com.bravilia.aa.nativeapp

private class RefreshNotesRetryAction(
    private val model: SessionViewModel
) : () -> Unit {
    override fun invoke() = model.refreshNotes()
}
