/*
 * Deletes the archive output's file on run, ignoring any result.
 */
package com.bravilia.aa.nativeapp

internal class DeleteArchiveFileAction(private val output: ArchiveOutput) {
    fun run() {
        output.file.delete()
    }
}
