/*
 * Ends the chat voice recording, passing false, and returns its draft or null.
 */
package com.bravilia.aa.nativeapp

private fun finishChatVoice(capture: ChatVoiceRecording): ChatVoiceDraft? = capture.end(false)
