/*
 * No-argument callback that asks the model to refresh the note thread.
 */
package com.bravilia.aa.nativeapp

internal class RefreshNoteThreadAction(
    private val model: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        model.refreshNoteThread()
    }
}
