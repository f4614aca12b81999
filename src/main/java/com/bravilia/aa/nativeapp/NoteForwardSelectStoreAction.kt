/*
 * A callback that passes this store's code to the model's note-forward store selection when
 * invoked.
 */
package com.bravilia.aa.nativeapp

internal class NoteForwardSelectStoreAction(
    private val model: SessionViewModel,
    private val store: StoreSnapshot,
) : () -> Unit {
    override fun invoke() {
        model.selectNoteForwardStore(store.code)
    }
}
