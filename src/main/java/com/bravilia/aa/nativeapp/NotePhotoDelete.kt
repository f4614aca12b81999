/*
 * Deletes one note photo file and reports whether the deletion succeeded.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal class NotePhotoDelete(private val file: File) {
    suspend fun run(): Boolean = file.delete()
}
