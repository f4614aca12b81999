/*
 * State for an archive photo: it starts loading with no file, and crop and product are optional.
 */
package com.bravilia.aa.nativeapp

import java.io.File

data class ArchivePhotoView(
	val file: File? = null,
	val loading: Boolean = true,
	val crop: ArchiveCropView? = null,
	val product: CatalogProduct? = null,
)
