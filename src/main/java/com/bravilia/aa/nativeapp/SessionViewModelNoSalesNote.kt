/*
 * Deletes an archive output's file and ignores whether deletion succeeded.
 */
package com.bravilia.aa.nativeapp

internal fun deleteNoSalesNoteFile(output: ArchiveOutput) {
    output.file.delete()
}
