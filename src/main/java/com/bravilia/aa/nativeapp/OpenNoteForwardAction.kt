/*
 * No-argument callback that calls the model's openNoteForward and keeps only the model.
 */
package com.bravilia.aa.nativeapp

private class OpenNoteForwardAction(
    private val model: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        model.openNoteForward()
    }
}
