/*
 * A suspend action that deletes one file, returning true if File.delete succeeds and false
 * otherwise.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal class SessionViewModelAddNoteCommentPhoto23(private val file: File) {
    suspend operator fun invoke() = file.delete()
}
