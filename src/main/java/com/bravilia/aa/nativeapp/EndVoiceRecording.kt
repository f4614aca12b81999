/*
 * Stops the given voice capture, passing false to its end call.
 */
package com.bravilia.aa.nativeapp

private fun endVoiceRecording(capture: ChatVoiceRecording) =
    capture.end(false)
