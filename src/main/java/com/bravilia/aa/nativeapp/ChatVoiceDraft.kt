/*
 * Holds a voice note's id and its duration as one value.
 */
package com.bravilia.aa.nativeapp

data class ChatVoiceDraft(val id: String, val duration: Double)
