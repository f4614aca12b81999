package com.bravilia.aa.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Cleanup runs on IO and must finish even if the caller is cancelled.
private suspend fun SessionViewModel.leaveNoteDraft(
    capture: ChatVoiceRecording?,
    draft: SessionScreen.NoteDraft
): Unit = withContext(NonCancellable + Dispatchers.IO) {
    capture?.end(false)
    draft.form.photos.forEach { it.file.delete() }
    // A voice file that cannot be resolved for this session is skipped, not an error.
    draft.form.voice?.let { noteVoice.file(draft.home.session, it.id)?.delete() }
}
