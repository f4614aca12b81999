package com.bravilia.aa.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.UUID

// This file shows part 12 of 18 of the AuthApi class: the routines that upload
// photos and download culinary, illiquids and verified note media. The other
// parts hold the remaining members of the class.
//
// Members used here and declared in other parts:
//   canSubmitCulinaryReport, canSubmitIlliquids, downloadResource, open,
//   parseEnvelope, invalidResponse, isLoopbackFixture
class AuthApi(
    private val baseUrl: String,
) {
    /**
     * A photo_url that storefrontMediaPath rejects is treated as an invalid response.
     */
    suspend fun uploadStorefrontPhoto(current: Session, reportId: String, image: File): String =
        storefrontMediaPath(
            baseUrl,
            uploadJpeg(
                route = "storefrontReport/photoUpload",
                current = current,
                image = image,
                fields = mapOf("record_id" to reportId)
            )
        ) ?: invalidResponse()

    private suspend fun uploadJpeg(
        route: String,
        current: Session,
        image: File,
        fields: Map<String, String>,
        partName: String = "photo",
        recordScopedNoSales: Boolean = false
    ): String = withContext(Dispatchers.IO) {
        if (!isLoopbackFixture()) {
            // Routes not listed here are denied. The check is skipped only for the loopback
            // fixture.
            val authorized = when (route) {
                "culinary/photo" -> canSubmitCulinaryReport(current)
                "illiquids/photo" -> canSubmitIlliquids(current)
                "noSalesPhoto/upload" -> recordScopedNoSales
                else -> false
            }
            if (!authorized) throw AuthException(AuthFailure.AccessDenied)
        }
        val length = image.length()
        // Accepts from 32 bytes up to 10 MiB (10 × 1024 × 1024).
        if (!image.isFile || length !in 32..10_485_760) invalidResponse()
        // A random boundary keeps the delimiter from matching bytes in the image or field values.
        val boundary = "UploadBoundary-${UUID.randomUUID()}"
        val invalidField = fields.any { (name, value) ->
            val maxLength = if (route == "noSalesPhoto/upload" && name == "record_id") 255 else 64
            // Values are written raw into the multipart body, so a control character such as CR or
            // LF would break the part framing. Blank values are also rejected. The noSalesPhoto
            // record_id may be up to 255 characters; every other field is limited to 64.
            value.isBlank() || value.length > maxLength || value.any { Character.isISOControl(it) }
        }
        if (invalidField) invalidResponse()
        val header = buildString {
            fields.forEach { (name, value) ->
                append("--").append(boundary).append("\r\n")
                append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                append(value).append("\r\n")
            }
            append("--").append(boundary).append("\r\n")
            append("Content-Disposition: form-data; name=\"").append(partName).append("\"; filename=\"capture.jpg\"\r\n")
            append("Content-Type: image/jpeg\r\n\r\n")
        }.toByteArray()
        val footer = "\r\n--$boundary--\r\n".toByteArray()
        val connection = open(route, current)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Fixed-length mode needs the exact byte count, header plus file plus footer: a
            // 2,000-byte image with a 180-byte header and a 60-byte footer declares 2,240. If the
            // file changes size after length() was read, the write throws an IOException, which is
            // reported as Unavailable.
            connection.setFixedLengthStreamingMode(header.size + length + footer.size)
            connection.outputStream.use { output ->
                output.write(header)
                image.inputStream().use { it.copyTo(output) }
                output.write(footer)
            }
            when (connection.responseCode) {
                200, 201 -> Unit
                401, 403, 404 -> throw AuthException(AuthFailure.AccessDenied)
                409 -> throw AuthException(AuthFailure.Conflict)
                429, in 500..599 -> throw AuthException(AuthFailure.Unavailable)
                else -> invalidResponse()
            }
            (parseEnvelope(connection, 16_384).opt("photo_url") as? String) ?: invalidResponse()
        } catch (_: IOException) {
            throw AuthException(AuthFailure.Unavailable)
        } catch (_: JSONException) {
            invalidResponse()
        } finally {
            // Runs on success and on every failure.
            connection.disconnect()
        }
    }

    suspend fun downloadCulinaryPhoto(current: Session, address: String, destination: File) {
        val path = culinaryMediaPath(baseUrl, current.profile.organization, address) ?: invalidResponse()
        withContext(Dispatchers.IO) {
            val base = URL(baseUrl)
            // Only the resolved path is taken from the media lookup; protocol, host and port
            // always come from baseUrl.
            val connection = open(URL(base.protocol, base.host, base.port, path), current)
            downloadResource(
                connection,
                destination,
                "image/webp,image/jpeg",
                12 * 1024 * 1024
            )
        }
    }

    suspend fun downloadIlliquidsPhoto(
        current: Session,
        check: IlliquidsCheck,
        destination: File
    ) {
        withContext(Dispatchers.IO) {
            val path = illiquidsMediaPath(baseUrl, current.profile.organization, check)
                ?: invalidResponse()
            val base = URL(baseUrl)
            val endpoint = URL(base.protocol, base.host, base.port, path)
            // A .jpg path requests JPEG; any other path requests WebP.
            val contentType = if (path.endsWith(".jpg")) "image/jpeg" else "image/webp"
            downloadResource(
                open(endpoint, null, true),
                destination,
                contentType,
                12 * 1024 * 1024
            )
        }
    }

    suspend fun downloadVerifiedNoteMedia(
        current: Session,
        note: String,
        comment: String,
        reference: String,
        voice: Boolean,
        destination: File
    ) {
        withContext(Dispatchers.IO) {
            downloadVerifiedNoteMediaWork(
                current = current,
                api = this@AuthApi,
                note = note,
                comment = comment,
                reference = reference,
                voice = voice,
                destination = destination
            )
        }
    }

}
