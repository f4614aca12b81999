/*
 * Groups the stores, all recipients and frequent recipients into one value.
 */
package com.bravilia.aa.nativeapp

data class NoteDirectory(
    val stores: List<StoreSnapshot>,
    val recipients: List<NoteRecipient>,
    val frequent: List<NoteRecipient>,
)
