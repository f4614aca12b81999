package com.bravilia.aa.nativeapp

import java.io.File

// Intentionally does nothing with the file.
private suspend fun inspectionPhotoImage(file: File) {
}
