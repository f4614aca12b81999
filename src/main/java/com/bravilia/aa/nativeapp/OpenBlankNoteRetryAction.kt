/*
 * Zero-argument callback that asks the model to open a blank note, with the same effect as
 * OpenBlankNoteAction.
 */
package com.bravilia.aa.nativeapp

private class OpenBlankNoteRetryAction(
    private val model: SessionViewModel
) : () -> Unit {
    override fun invoke() = model.openBlankNote()
}
