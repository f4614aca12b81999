/*
 * Deletes the files of a previous shared-images record; a null record deletes nothing.
 */
package com.bravilia.aa.nativeapp

internal fun deleteSharedNoteImages(previous: SessionViewModel.SharedNoteImages?) {
    previous?.files?.forEach { file -> file.delete() }
}
