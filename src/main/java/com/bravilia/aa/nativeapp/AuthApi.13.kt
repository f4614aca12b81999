/*
 * Downloads JPEG photos into files on the IO dispatcher. A cluster photo is opened straight from
 * its address with no session, while an archive photo goes through an app route with the caller's
 * session, and downloadResource saves both.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthApi(private val baseUrl: String) {
    suspend fun downloadClusterPhoto(address: String, destination: File) = withContext(Dispatchers.IO) {
        val connection = open(URL(address), current = null, publicPhoto = true)
        downloadResource(connection, destination, "image/jpeg", MEDIA_BYTES)
    }

    suspend fun downloadArchivePhoto(current: Session, source: ArchivePhotoSource, destination: File) = withContext(Dispatchers.IO) {
        // The source URI is placed in the route after url=, so it is turned to ASCII and passed
        // through archiveEncode first.
        val route = "archive/photo&url=${archiveEncode(source.uri.toASCIIString())}"
        downloadResource(open(route, current), destination, "image/jpeg", MEDIA_BYTES)
    }
}
