/*
 * Handles images shared into the app once the screen has settled. It then clears the pending
 * images and either opens a note for the active session or deletes the files.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class SharedNoteCollector(private val viewModel: SessionViewModel) : FlowCollector<Pair<SessionScreen, SessionViewModel.SharedNoteImages?>> {
    override suspend fun emit(value: Pair<SessionScreen, SessionViewModel.SharedNoteImages?>) {
        val (screen, images) = value
        // Returning early leaves incomingNoteImages set, so a later emission can still handle
        // them.
        if (images == null || screen == SessionScreen.Starting) return
        if (screen.accountHome?.isBusy == true) return
        val activeSession = screen.accountHome?.session
        if (activeSession == null && images.owner == null) return
        if (screen is SessionScreen.NoteDraft) return
        // The images are cleared first, so that later emissions do not handle them again.
        viewModel.incomingNoteImages.value = null
        // Images owned by another session, or shared into a session without notes, are deleted.
        if (activeSession != null && (images.owner == null || images.owner === activeSession) &&
            viewModel.notesAvailable(activeSession)
        ) {
            viewModel.openSharedNote(activeSession, images)
        } else {
            withContext(Dispatchers.IO) { images.files.forEach(File::delete) }
        }
    }
}
