/*
 * Each instance gets a fresh random UUID unless one is passed, so two viewers of the same photo
 * compare unequal.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import java.util.UUID

data class NotePhotoViewer(
    val reference: String,
    val file: File,
    val comment: String?,
    val id: UUID = UUID.randomUUID(),
    val edit: CulinaryMarkedPhoto? = null
)
