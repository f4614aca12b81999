/*
 * Deletes every listed file and ignores whether each delete succeeds.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal fun deleteSharedNoteFiles(files: List<File>) {
    files.forEach { file -> file.delete() }
}
