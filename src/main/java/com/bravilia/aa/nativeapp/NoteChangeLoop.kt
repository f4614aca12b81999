/*
 * For each note change signal, waits until the notes list and open thread stop loading, then
 * refreshes both if the notes screen still belongs to this session.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first

internal class NoteChangeLoop(
    private val noteChanges: Channel<Unit>,
    private val viewModel: SessionViewModel,
    private val session: Session,
) {
    suspend fun run() {
        for (ignored in noteChanges) {
            viewModel.mutableScreen.first { screen ->
                val notesScreen = screen as? SessionScreen.Notes ?: return@first true
                !(notesScreen.loading || notesScreen.thread?.loading == true)
            }
            if ((viewModel.mutableScreen.value as? SessionScreen.Notes)?.home?.session === session) {
                viewModel.refreshNotes()
                viewModel.refreshNoteThread()
            }
        }
    }
}
