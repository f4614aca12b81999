/*
 * Maps each note to its id string, for use as a key function.
 */
package com.bravilia.aa.nativeapp

private object NoteIdGetter : (AccountNote) -> String {
    override fun invoke(note: AccountNote): String = note.id
}
