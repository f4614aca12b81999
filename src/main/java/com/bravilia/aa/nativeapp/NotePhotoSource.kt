/*
 * Produces a note photo file by invoking the supplied callback directly.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal class NotePhotoSource(private val source: () -> File) {
    suspend fun run(): File = source()
}
