/*
 * Passes a photo's id and file to the session model to prepare sharing.
 */
package com.bravilia.aa.nativeapp

import java.io.File

suspend fun prepareCulinaryPhotoShare(
    model: SessionViewModel,
    photo: CulinaryPhotoViewer,
    file: File
): ArchiveOutput? = model.prepareCulinaryDayPhotoShare(photo.id, file)
