/*
 * Exposes a photo's id as a reusable function object.
 */
package com.bravilia.aa.nativeapp

private data object CatalogPhotoIdGetter : (CatalogProductPhoto) -> String {
    override fun invoke(photo: CatalogProductPhoto): String = photo.id
}
