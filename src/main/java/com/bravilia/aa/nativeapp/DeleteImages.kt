/*
 * Deletes every file in the list; failed deletions are silently ignored.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal fun deleteImages(images: List<File>) {
    images.forEach(File::delete)
}
