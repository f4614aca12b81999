/*
 * Zero-argument callback that asks the model to refresh the notes.
 */
package com.bravilia.aa.nativeapp

internal class RefreshNotesAction(
    private val model: SessionViewModel
) : () -> Unit {
    override fun invoke() = model.refreshNotes()
}
