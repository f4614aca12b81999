/*
 * Module-internal record of a chosen photo: its reference, its file and an optional comment.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal data class NotePhotoSelection(
    val reference: String,
    val file: File,
    val comment: String? = null,
)
