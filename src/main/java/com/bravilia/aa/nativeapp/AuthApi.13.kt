package com.bravilia.aa.nativeapp

import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Suspending downloads that fetch photos, media, workbooks and thumbnails from the server
// and save them to a file.
class AuthApi(private val baseUrl: String) {
    private companion object {
        /**
         * Byte limits passed to downloadResource. For example, 10 * 1024 * 1024 = 10,485,760
         * bytes.
         */
        const val PHOTO_BYTES = 10 * 1024 * 1024
        const val MEDIA_BYTES = 20 * 1024 * 1024
        const val TASK_REPORT_WORKBOOK_BYTES = 40 * 1024 * 1024
        const val SPREADSHEET_MEDIA_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    }

    suspend fun downloadTaskReportPhoto(current: Session, path: String, destination: File) = withContext(Dispatchers.IO) {
        // Task report photos are only served by the loopback fixture.
        if (!isLoopbackFixture()) throw AuthException(AuthFailure.AccessDenied)
        val base = URL(baseUrl)
        // Only protocol, host and port come from baseUrl, so any path in baseUrl is dropped and
        // path must start at the server root.
        val connection = open(URL(base.protocol, base.host, base.port, path), current)
        downloadResource(connection, destination, "image/jpeg", PHOTO_BYTES)
    }

    suspend fun downloadClusterPhoto(address: String, destination: File) = withContext(Dispatchers.IO) {
        // The address is opened without a session, so this download never sends the caller's
        // credentials.
        val connection = open(URL(address), current = null, publicPhoto = true)
        downloadResource(connection, destination, "image/jpeg", MEDIA_BYTES)
    }

    suspend fun downloadStorefrontPhoto(current: Session, address: String, destination: File) = withContext(Dispatchers.IO) {
        val exactPath = storefrontMediaPath(baseUrl, address)
        // Without an exact storefront path, only sources marked throughArchive are fetched,
        // through the session-bearing archive route. Any other address fails.
        if (exactPath == null) {
            val source = ArchivePhotoSource.parse(address)?.takeIf(
                ArchivePhotoSource::throughArchive
            ) ?: invalidResponse()
            downloadArchivePhoto(current, source, destination)
            return@withContext
        }
        val base = URL(baseUrl)
        val connection = open(
            URL(base.protocol, base.host, base.port, exactPath),
            current = null,
        )
        downloadResource(connection, destination, "image/jpeg", MEDIA_BYTES)
    }

    suspend fun downloadStorefrontMapThumbnail(current: Session, address: String, destination: File) = withContext(Dispatchers.IO) {
        val path = storefrontMediaPath(baseUrl, address)
        val absolute = path?.let { exact ->
            val base = URL(baseUrl)
            URL(base.protocol, base.host, base.port, exact).toExternalForm()
        } ?: ArchivePhotoSource.parse(address)
            ?.takeIf(ArchivePhotoSource::throughArchive)
            ?.let { source -> "${baseUrl.trimEnd('/')}/index.php?route=archive/photo&url=${source.uri.toASCIIString().archiveEncode()}" }
            ?: invalidResponse()
        // The archive URL is encoded once inside absolute, then absolute is encoded again, so its
        // own query string reaches the thumbnail route as a single url value.
        val route = "noSalesPhoto/thumbnail&url=${absolute.archiveEncode()}&w=216&h=288"
        downloadResource(open(route, current), destination, "image/*", 4 * 1024 * 1024)
    }

    suspend fun downloadArchivePhoto(current: Session, source: ArchivePhotoSource, destination: File) = withContext(Dispatchers.IO) {
        val route = "archive/photo&url=${source.uri.toASCIIString().archiveEncode()}"
        downloadResource(open(route, current), destination, "image/jpeg", MEDIA_BYTES)
    }

    suspend fun downloadCatalogPhotoThumbnail(
        current: Session,
        source: ArchivePhotoSource,
        destination: File,
        edge: Int = 360,
        height: Int = edge,
    ) = withContext(Dispatchers.IO) {
        val absolute = "${baseUrl.trimEnd('/')}/index.php?route=archive/photo&url=${source.uri.toASCIIString().archiveEncode()}"
        val route = "noSalesPhoto/thumbnail&url=${absolute.archiveEncode()}&w=$edge&h=$height"
        downloadResource(open(route, current), destination, "image/*", 4 * 1024 * 1024)
    }

    suspend fun downloadArchivedWorkbook(current: Session, path: String, destination: File) = withContext(Dispatchers.IO) {
        val base = URL(baseUrl)
        val connection = open(URL(base.protocol, base.host, base.port, path), current)
        downloadResource(connection, destination, SPREADSHEET_MEDIA_TYPE, TASK_REPORT_WORKBOOK_BYTES)
    }

    suspend fun downloadNoteMedia(
        current: Session,
        note: String,
        path: String,
        voice: Boolean,
        destination: File,
    ) = withContext(Dispatchers.IO) {
        // Note media is only served by the loopback fixture and only for well-formed note ids.
        if (!(isLoopbackFixture() && Regex("[A-Za-z0-9_-]{1,96}").matches(note))) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        val relative = noteMediaPath(baseUrl, path, voice) ?: invalidResponse()
        val base = URL(baseUrl)
        val connection = open(URL(base.protocol, base.host, base.port, relative), current)
            .apply { setRequestProperty("X-Notes-Note", note) }
        downloadResource(connection, destination, if (voice) "audio/mp4" else "image/*", MEDIA_BYTES)
    }

}
