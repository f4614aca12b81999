/*
 * Callback that opens a comment's product with the two-argument openNoteProduct call, passing no
 * offer flag.
 */
package com.bravilia.aa.nativeapp

private class NoteProductDefaultOpener(
    private val model: SessionViewModel,
    private val thread: NoteThread,
    private val comment: NoteComment,
) : () -> Unit {
    override fun invoke() {
        model.openNoteProduct(thread.id, comment.id)
    }
}
