/*
 * Zero-argument callback that asks the model to open a blank note.
 */
package com.bravilia.aa.nativeapp

internal class OpenBlankNoteAction(
    private val model: SessionViewModel
) : () -> Unit {
    override fun invoke() = model.openBlankNote()
}
