/*
 * Deletes the voice draft's file; null when chat voice yields no file.
 */
package com.bravilia.aa.nativeapp

internal fun deleteChatVoiceFile(model: SessionViewModel, session: Session, voice: ChatVoiceDraft): Boolean? =
    model.chatVoice.file(session, voice.id)?.delete()
