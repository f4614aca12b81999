/*
 * Deletes a task creation photo file without checking the result.
 */
package com.bravilia.aa.nativeapp

import java.io.File

private class TaskCreationPhotoRemoval(private val file: File) {
    fun remove() {
        file.delete()
    }
}
