/*
 * Holds a report's items and photo strings; timestamp prefers updatedAt and falls back to
 * createdAt.
 */
package com.bravilia.aa.nativeapp

data class StorefrontReport(
    val id: String,
    val createdAt: String,
    val updatedAt: String?,
    val author: String?,
    val items: List<StorefrontItem>,
    val photos: List<String>,
) {
    val timestamp: String
        get() = updatedAt ?: createdAt

    /**
     * Returns null for an out-of-range index; the last flag is true when flutterStorefrontPhotoId
     * returns non-null for that string.
     */
    fun photo(index: Int): StorefrontPhoto? = photos.getOrNull(index)?.let {
        StorefrontPhoto(
            id,
            index,
            it,
            createdAt,
            flutterStorefrontPhotoId(it) != null,
        )
    }
}
