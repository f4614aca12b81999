/*
 * Discards a photo edit by deleting its source file.
 */
package com.bravilia.aa.nativeapp

import java.io.File

private fun discardPhotoEdit(source: File) {
    source.delete()
}
