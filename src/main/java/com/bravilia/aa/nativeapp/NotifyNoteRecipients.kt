/*
 * Notifies a note's recipients only while the screen still shows this exact session instance.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.notifyNoteRecipients(
    session: Session,
    notes: AccountNotes,
    id: String,
) {
    if (mutableScreen.value.accountHome?.session === session) {
        notes.notifyRecipients(id)
    }
}
