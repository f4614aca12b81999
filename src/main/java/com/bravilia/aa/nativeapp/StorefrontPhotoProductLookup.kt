/*
 * Adds a suspending SessionViewModel extension that delegates photo product lookup by code.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.findPhotoProduct(photo: StorefrontPhoto, code: String): CatalogProduct? =
    lookupStorefrontPhotoProduct(photo, code)
