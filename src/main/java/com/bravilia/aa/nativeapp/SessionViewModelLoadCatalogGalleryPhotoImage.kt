/*
 * Extension that accepts an output file, does nothing and returns Unit.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal suspend fun SessionViewModel.loadCatalogGalleryPhotoImage(output: File) = Unit
