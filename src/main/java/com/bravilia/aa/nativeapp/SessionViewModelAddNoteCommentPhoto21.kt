/*
 * Defers making a File to the supplied function and returns whatever file it produces when
 * invoked.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal class SessionViewModelAddNoteCommentPhoto21(
    private val source: () -> File
) {
    suspend operator fun invoke(): File {
        return source()
    }
}
