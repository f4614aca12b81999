/*
 * Holds one pending photo's scope, store, front, id, front name, capture time and optional upload
 * path.
 */
package com.bravilia.aa.nativeapp

data class StorefrontPendingPhoto(
    val scope: String,
    val store: String,
    val front: String,
    val id: String,
    val frontName: String,
    val capturedAt: String,
    val uploadedPath: String? = null,
) {
    /**
     * Uses the id as both report and path, and fixes index at zero, so a preview's key is always
     * "id/0".
     */
    fun preview(): StorefrontPhoto = StorefrontPhoto(
        report = id,
        index = 0,
        path = id,
        capturedAt = capturedAt,
        local = true,
    )
}
