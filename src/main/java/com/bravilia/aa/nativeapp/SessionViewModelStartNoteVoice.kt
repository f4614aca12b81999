/*
 * Starts a note recording for the target's session and stores it in the caller's reference.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref

internal fun SessionViewModel.startNoteVoiceRecording(pending: Ref.ObjectRef<ChatVoiceRecording>, target: SessionViewModel.NoteVoiceTarget) {
    pending.element = noteVoice.start(target.session)
}
