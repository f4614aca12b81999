/*
 * Decides whether a notified chat may open: true unless this same session's messenger is saving,
 * editing, preparing photos, or recording or handling voice.
 */
package com.bravilia.aa.nativeapp

internal fun openNotifiedChatSource(session: Session, screen: SessionScreen): Boolean {
    val view = screen.accountHome ?: return true
    if (view.session !== session) return true
    val messenger = screen as? SessionScreen.Messenger ?: return true
    return !messenger.savingDraft &&
        !messenger.mutatingMessage &&
        !messenger.preparingPhotos &&
        !messenger.voiceBusy &&
        messenger.voiceRecordingSince == null
}
