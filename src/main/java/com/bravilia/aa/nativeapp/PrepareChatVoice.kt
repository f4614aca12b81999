/*
 * Starts chat voice for the session and stores the recording in the caller's holder.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.Ref

private fun SessionViewModel.prepareChatVoice(
    prepared: Ref.ObjectRef<ChatVoiceRecording?>,
    session: Session,
) {
    prepared.element = chatVoice.start(session)
}
