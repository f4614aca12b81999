/*
 * Resolves a product code for a photo through the session model, keyed by its id.
 */
package com.bravilia.aa.nativeapp

suspend fun lookupCulinaryPhotoProduct(
    model: SessionViewModel,
    photo: CulinaryPhotoViewer,
    code: String
): CatalogProduct? = model.lookupCulinaryDayPhotoProduct(photo.id, code)
