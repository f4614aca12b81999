/*
 * Deletes a draft's voice file; null means no file was resolved.
 */
package com.bravilia.aa.nativeapp

internal fun SessionViewModel.deleteNoteVoiceFile(target: SessionViewModel.NoteVoiceTarget, draft: ChatVoiceDraft): Boolean? =
    noteVoice.file(target.session, draft.id)?.delete()
