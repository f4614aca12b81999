/*
 * Deletes the marked photo's file and ignores the delete result.
 */
package com.bravilia.aa.nativeapp

internal suspend fun retainCulinaryPhotoEdit(edit: CulinaryMarkedPhoto) {
    edit.file.delete()
}
