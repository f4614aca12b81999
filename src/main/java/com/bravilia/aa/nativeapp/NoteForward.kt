/*
 * Holds one forward edit's state, each instance getting a random id unless one is given.
 */
package com.bravilia.aa.nativeapp

import java.util.UUID

/** 一次转发编辑的状态。 */
data class NoteForward(
    val id: UUID = UUID.randomUUID(),
    val directory: NoteDirectory? = null,
    val selfSave: Boolean = true,
    val selected: Set<String> = emptySet(),
    val loading: Boolean = true,
    val sending: Boolean = false,
    val error: Int? = null,
) {
    /**
     * Empty while directory is null.
     */
    val recipients: List<NoteRecipient> get() = directory?.recipients.orEmpty()
}
