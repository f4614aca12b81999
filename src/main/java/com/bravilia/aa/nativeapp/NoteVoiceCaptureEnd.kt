/*
 * Ends a voice capture and stores its resulting draft in the caller's shared reference.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref

internal fun finishNoteVoiceCapture(
    finished: Ref.ObjectRef<ChatVoiceDraft?>,
    capture: ChatVoiceRecording,
    keep: Boolean,
) {
    finished.element = capture.end(keep)
}
