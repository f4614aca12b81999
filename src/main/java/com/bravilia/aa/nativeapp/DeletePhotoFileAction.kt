/*
 * Deletes the photo's file and returns what the delete call reports.
 */
package com.bravilia.aa.nativeapp

internal class DeletePhotoFileAction(private val photo: ArchiveOutput) {
    fun run(): Boolean = photo.file.delete()
}
