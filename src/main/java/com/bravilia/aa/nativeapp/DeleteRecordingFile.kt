/*
 * Removes a recording file and ignores the Boolean result of File.delete.
 */
package com.bravilia.aa.nativeapp

import java.io.File

private fun deleteRecordingFile(file: File) {
    file.delete()
}
