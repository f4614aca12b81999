/*
 * A function object that maps a note recipient to its id string.
 */
package com.bravilia.aa.nativeapp

private object NoteRecipientId : (NoteRecipient) -> String {
    override fun invoke(recipient: NoteRecipient): String = recipient.id
}
