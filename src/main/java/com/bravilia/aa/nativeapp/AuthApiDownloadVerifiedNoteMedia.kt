/*
 * Downloads media attached to a note comment, authorised by the session's chat token as a bearer
 * header. A missing token fails as AccessDenied, and a URL that cannot be built fails as an
 * invalid response. The voice flag selects an audio or image Accept type, with a 20 MiB cap.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import java.net.URL

internal suspend fun AuthApi.downloadVerifiedNoteMediaWork(
    current: Session,
    note: String,
    comment: String,
    reference: String,
    voice: Boolean,
    destination: File,
) {
    val token = current.chatSession ?: throw AuthException(AuthFailure.AccessDenied)
    val urlText = verifiedNoteMediaUrl(baseUrl, note, comment, reference, voice)
        ?: invalidResponse()
    val url = URL(urlText)
    val connection = open(url, current = null).apply {
        // Disabling caches keeps the token-authorised response out of any URL connection cache.
        useCaches = false
        setRequestProperty("Authorization", "Bearer $token")
    }
    downloadResource(
        connection,
        destination = destination,
        accept = if (voice) "audio/*" else "image/*",
        maxBytes = 20 * 1024 * 1024,
    )
}
