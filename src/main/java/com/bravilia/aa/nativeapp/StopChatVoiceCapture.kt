/*
 * Ends the capture and writes the draft returned by end(keep) into the caller's ref.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref

internal suspend fun stopChatVoiceCapture(
    draft: Ref.ObjectRef<ChatVoiceDraft?>,
    capture: ChatVoiceRecording,
    keep: Boolean,
) {
    draft.element = capture.end(keep)
}
