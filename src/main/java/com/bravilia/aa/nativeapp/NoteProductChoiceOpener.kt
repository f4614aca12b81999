/*
 * Callback that opens a comment's product, passing a flag for whether the offer was chosen.
 */
package com.bravilia.aa.nativeapp

private class NoteProductChoiceOpener(
    private val model: SessionViewModel,
    private val thread: NoteThread,
    private val comment: NoteComment,
) : (Boolean) -> Unit {
    override fun invoke(isOffer: Boolean) {
        model.openNoteProduct(thread.id, comment.id, isOffer)
    }
}
