package com.bravilia.aa.nativeapp

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AuthApi.downloadArchivePhoto(
    source: ArchivePhotoSource,
    current: Session,
    destination: File,
) = withContext(Dispatchers.IO) {
    val request = if (source.authenticatedPath != null) {
        val base = URL(baseUrl)
        // Only the base URL's scheme, host and port are combined with the path.
        open(URL(base.protocol, base.host, base.port, source.authenticatedPath), current)
    } else if (source.throughArchive) {
        open("archive/photo&url=${archiveEncode(source.uri.toASCIIString())}", current)
    } else {
        (source.uri.toURL().openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, and connecting and reading each time out after five
            // seconds.
            instanceFollowRedirects = false
            connectTimeout = 5_000
            readTimeout = 5_000
        }
    }
    downloadResource(request, destination, "image/*", 20 * 1024 * 1024)
}
