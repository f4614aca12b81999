/*
 * Resolves the given address to a same-origin photo path on the portal, or fails as an invalid
 * response. It accepts the path only if it names a jpg, jpeg, png or webp file directly under the
 * uploads clusters folder. It then streams at most 10 MiB of image data into the destination.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import java.net.URL

internal suspend fun AuthApi.downloadClusterPhoto(
    address: String,
    destination: File,
) {
    val portalOrigin = sameOriginPhotoPath("https://portal.example", address) ?: invalidResponse()
    // A leading slash is forced so "uploads/clusters/a.png" and "/uploads/clusters/a.png" both
    // match the pattern.
    val photoPath = "/${portalOrigin.trimStart('/')}"
    // Only cluster photos under the portal's own uploads folder are fetched.
    if (!photoPathRegex.matches(photoPath)) invalidResponse()
    // The request URL is rebuilt from the portal's protocol, host and port, so only the checked
    // path reaches the connection.
    val portal = URL("https://portal.example")
    val connection = open(
        url = URL(portal.protocol, portal.host, portal.port, photoPath),
        current = null,
        publicPhoto = true,
    )
    downloadResource(
        connection,
        destination = destination,
        accept = "image/*",
        maxBytes = 10 * 1024 * 1024,
    )
}

private val photoPathRegex = Regex(
    """^/uploads/clusters/[A-Za-z0-9_-]+[.](?:jpe?g|png|webp)$""",
    RegexOption.IGNORE_CASE,
)
