/*
 * Fetches the session's notes from the view model and notifies recipients for the id.
 */
package com.bravilia.aa.nativeapp

internal class NotifyNoSalesRecipientsAction(
    private val model: SessionViewModel,
    private val session: Session,
    private val id: String,
) {
    suspend fun run() {
        model.notesFor(session).notifyRecipients(id)
    }
}
