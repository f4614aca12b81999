/*
 * Checks photo addresses against the server's upload layouts. The culinary, storefront and
 * illiquids helpers first reduce an address to a same-origin raw path through sameOriginPhotoPath.
 * Each returns that path only when it matches the pattern for its kind of upload, and null
 * otherwise.
 */
@file:JvmName("CulinaryMediaCacheKt")

package com.bravilia.aa.nativeapp

import java.net.URI

private val storefrontUploadPath = Regex("^/uploads/storefront_photos/[A-Za-z0-9_-]+\\.jpg$")

private val pilotDemoProductPhoto = Regex(
    "/uploads/pilot/demo-products-[0-9]{8}/[a-f0-9]{24}\\.jpg",
)

/**
 * 64 MiB, that is 67,108,864 bytes.
 */
const val minimumCacheFreeBytes = 64L * 1024 * 1024

fun culinaryMediaPath(endpoint: String, organization: String, address: String): String? {
    val path = sameOriginPhotoPath(endpoint, address) ?: return null
    // The pattern is built per call with the organization escaped, so characters such as dots in
    // it match literally; it accepts originals and their .thumb.webp variants.
    val derivative = Regex(
        "^/uploads/culinary/${Regex.escape(organization)}/" +
            "[a-f0-9]{64}_[a-f0-9]{32}(?:\\.thumb)?\\.webp$",
    )
    return path.takeIf(derivative::matches)
}

/**
 * A photo path the culinary upload returned for this organization: an original (not a thumbnail)
 * under /uploads/culinary/{organization}/, named 64-hex_32-hex.webp.
 */
internal fun trustedCulinaryUpload(path: String, organization: String): Boolean =
    Regex("^/uploads/culinary/${Regex.escape(organization)}/[a-f0-9]{64}_[a-f0-9]{32}\\.webp$").matches(path)

fun storefrontMediaPath(endpoint: String, address: String): String? {
    // A relative address without a leading slash is normalized, so uploads/storefront_photos/a.jpg
    // becomes /uploads/storefront_photos/a.jpg.
    val path = sameOriginPhotoPath(endpoint, address)
        ?.let { if (it.startsWith("uploads/")) "/$it" else it }
        ?: return null
    return path.takeIf(storefrontUploadPath::matches)
}

fun illiquidsMediaPath(endpoint: String, org: String, check: IlliquidsCheck): String? {
    val photo = check.photo ?: return null
    val path = sameOriginPhotoPath(endpoint, photo)
        ?.let { if (it.startsWith("uploads/")) "/$it" else it }
        ?: return null
    val opaque = illiquidsPhotoMatches(org, check.store, check.article, check.day, path)
    // matches needs the whole path to match, so the pilot pattern rejects longer paths even
    // without anchors.
    val pilot = org == "pilot" && pilotDemoProductPhoto.matches(path)
    return path.takeIf { opaque || pilot }
}

// Returns the raw path of a relative address, or of an absolute one on the endpoint's scheme, host and port.
fun sameOriginPhotoPath(endpoint: String, address: String): String? {
    val photo = runCatching { URI(address) }.getOrNull() ?: return null
    // Any query, fragment or user info rejects the address.
    if (photo.rawQuery != null || photo.rawFragment != null || photo.rawUserInfo != null) return null
    if (photo.isAbsolute) {
        val base = runCatching { URI(endpoint) }.getOrNull() ?: return null
        val defaultPort = base.scheme.equals("https", ignoreCase = true).let { secure ->
            if (secure) 443 else 80
        }
        val basePort = base.port.takeIf { it >= 0 } ?: defaultPort
        val photoPort = photo.port.takeIf { it >= 0 } ?: defaultPort
        val sameOrigin = base.scheme.equals(photo.scheme, ignoreCase = true) &&
            base.host.equals(photo.host, ignoreCase = true) &&
            basePort == photoPort
        if (!sameOrigin) return null
    } else if (photo.rawAuthority != null) {
        return null
    }
    // The raw path keeps percent-escapes, so the pattern checks see the encoded form.
    return photo.rawPath
}
