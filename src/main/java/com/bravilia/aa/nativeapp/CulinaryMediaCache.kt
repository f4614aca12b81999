/*
 * Turns culinary photo addresses into cached local files: each address is narrowed to a
 * same-origin path for the session's organization, then read from the cache under an
 * endpoint-and-session scope, with an API download supplied.
 */
package com.bravilia.aa.nativeapp

import java.io.File

class CulinaryMediaCache(
    root: File,
    private val endpoint: String,
    private val api: AuthApi,
) {
    private val cache = ScopedPhotoCache(File(root, "culinary-media"), 192, 96L * 1024 * 1024)

    suspend fun clear(): Boolean = cache.clear()

    suspend fun photo(session: Session, address: String, offline: Boolean): File? {
        val path = culinaryMediaPath(endpoint, session.profile.organization, address) ?: return null
        return cache.read(culinaryScope(endpoint, session), path, offline) {
            api.downloadCulinaryPhoto(session, path, it)
        }
    }

    // Tries the thumbnail (given or derived from a .webp original) first, then falls back to the original.
    suspend fun preview(session: Session, original: String?, thumbnail: String?, offline: Boolean): File? {
        // For example, original /uploads/culinary/o/x.webp derives
        // /uploads/culinary/o/x.thumb.webp, while a .thumb.webp original derives nothing.
        val derivedThumbnail = original
            ?.takeIf { it.endsWith(".webp") && !it.endsWith(".thumb.webp") }
            ?.removeSuffix(".webp")
            ?.plus(".thumb.webp")
        // distinct keeps one path from being fetched twice, and the first non-null file wins.
        return listOfNotNull(thumbnail ?: derivedThumbnail, original)
            .distinct()
            .firstNotNullOfOrNull { photo(session, it, offline) }
    }
}
