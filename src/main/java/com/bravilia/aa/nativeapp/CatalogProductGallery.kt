/*
 * Holds one product's gallery state: its photos, a loading flag that starts true, and optional
 * album, photo and edit fields.
 */
package com.bravilia.aa.nativeapp

import java.util.UUID

data class CatalogProductGallery(
    val product: CatalogProduct,
    val id: UUID = UUID.randomUUID(),
    val photos: List<CatalogProductPhoto> = emptyList(),
    val loading: Boolean = true,
    val album: String? = null,
    val photo: CatalogProductPhoto? = null,
    val photoEdit: CulinaryMarkedPhoto? = null,
)
