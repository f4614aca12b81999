/*
 * Holds one recipient's task status text and read flag.
 */
package com.bravilia.aa.nativeapp

data class NoteTaskRecipientState(
    val status: String,
    val read: Boolean
)
