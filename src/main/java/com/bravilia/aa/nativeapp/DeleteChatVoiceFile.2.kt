/*
 * Deletes the draft's file, or returns null when chatVoice finds no file for it.
 */
package com.bravilia.aa.nativeapp

internal fun SessionViewModel.deleteChatVoiceFile(
    session: Session,
    draft: ChatVoiceDraft,
): Boolean? {
    return chatVoice.file(session, draft.id)?.delete()
}
