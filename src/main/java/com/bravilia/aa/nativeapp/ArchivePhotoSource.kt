/*
 * Turns a string into an ArchivePhotoSource. parse accepts only https URIs that have a host and a
 * non-blank path and carry no user info or fragment. It sets throughArchive when the port is the
 * default and the host is yadi.sk or in yandexDiskHosts. catalog first tries the value as a path
 * on the endpoint's origin and falls back to parse.
 */
package com.bravilia.aa.nativeapp

import java.net.URI

data class ArchivePhotoSource(
    val uri: URI,
    val throughArchive: Boolean,
    val authenticatedPath: String? = null,
) {
    companion object {
        fun parse(value: String): ArchivePhotoSource? {
            // Malformed strings give null instead of throwing.
            val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return null
            val host = uri.host?.lowercase() ?: return null
            if (!uri.scheme.equals("https", true) ||
                uri.rawUserInfo != null ||
                uri.rawFragment != null ||
                uri.rawPath.isNullOrBlank()
            ) {
                return null
            }
            val allowedPort = uri.port in listOf(-1, 443)
            val archiveHost = host == "yadi.sk" || host in yandexDiskHosts
            return ArchivePhotoSource(uri, allowedPort && archiveHost)
        }

        fun catalog(value: String, endpoint: String): ArchivePhotoSource? {
            val remote = value.trim()
            val origin = runCatching { URI(endpoint) }.getOrNull() ?: return null
            // Unlike parse, the endpoint may also use plain http.
            if (origin.host == null || origin.scheme !in setOf("http", "https")) return null
            // Leading slashes are collapsed to exactly one, so "//p/1" becomes "/p/1".
            val path = sameOriginPhotoPath(endpoint, remote)?.let { "/${it.trimStart('/')}" }
            return if (path != null && catalogPhotoPath.matches(path)) {
                // Only matching paths are resolved against the endpoint and kept as
                // authenticatedPath.
                ArchivePhotoSource(origin.resolve(path), false, path)
            } else {
                parse(remote)
            }
        }
    }
}
