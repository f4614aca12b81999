/*
 * Copies the local file onto the target, replacing any existing file.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal suspend fun syncPhotoGroupCopy(local: File, file: File) {
    local.copyTo(file, overwrite = true)
}
