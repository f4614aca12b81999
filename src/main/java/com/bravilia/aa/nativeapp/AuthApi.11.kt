package com.bravilia.aa.nativeapp

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class AuthApi(private val baseUrl: String) {
    private suspend fun fixtureCall(
        path: String,
        current: Session,
        write: (suspend (HttpURLConnection) -> Unit)?,
    ): JSONObject = withContext(Dispatchers.IO) {
        if (!isLoopbackFixture()) throw AuthException(AuthFailure.AccessDenied)
        val connection = open(URL("${baseUrl.trimEnd(*charArrayOf())}$path"), current)
        try {
            connection.setRequestProperty("Accept", "application/json")
            write?.invoke(connection)
            when (connection.responseCode) {
                200, 201 -> parseEnvelope(connection, maxChars = 4_194_304, receiptOnly = true)
                401, 403, 404 -> throw AuthException(AuthFailure.AccessDenied)
                409 -> throw AuthException(AuthFailure.Conflict)
                429, in 500..599 -> throw AuthException(AuthFailure.Unavailable)
                else -> invalidResponse()
            }
        } catch (error: JSONException) {
            invalidResponse()
        } catch (error: IOException) {
            throw AuthException(AuthFailure.Unavailable)
        } finally {
            connection.disconnect()
        }
    }

    // Accepts at most ten UUID-named JPEGs of 32 bytes to 10 MiB each.
    private suspend fun writeTaskMultipart(
        connection: HttpURLConnection,
        fields: Map<String, String>,
        images: List<File>,
    ) {
        if (images.size > 10) invalidResponse()
        val uploads = images.map { file ->
            val length = file.length()
            if (length in 32L..10_485_760L && Regex("[0-9a-f-]{36}\\.jpg").matches(file.name)) {
                FormUpload(file, file.name, "image/jpeg", "photos")
            } else {
                invalidResponse()
            }
        }
        writeMultipart(connection, fields, uploads)
    }

    internal suspend fun writeMultipart(
        connection: HttpURLConnection,
        fields: Map<String, String>,
        files: List<FormUpload>,
    ) {
        if (fields.values.any { it.length > 262_144 }) invalidResponse()
        val boundary = "FormBoundary-${UUID.randomUUID()}"
        val head = StringBuilder()
        for ((name, value) in fields) {
            head.append("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
        }
        val headBytes = head.toString().encodeToByteArray()
        val parts = files.map { (file, fileName, contentType, field) ->
            if (!file.isFile) invalidResponse()
            val header = ("--$boundary\r\nContent-Disposition: form-data; name=\"$field\"; filename=\"$fileName\"" +
                "\r\nContent-Type: $contentType\r\n\r\n").encodeToByteArray()
            Triple(file, file.length(), header)
        }
        val lineBreak = "\r\n".encodeToByteArray()
        val tail = "--$boundary--\r\n".encodeToByteArray()
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.readTimeout = 30_000
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        val fixedLength = (headBytes.size + tail.size).toLong()
        val partsLength = parts.sumOf { (_, length, header) -> length + header.size + lineBreak.size }
        connection.setFixedLengthStreamingMode(fixedLength + partsLength)
        connection.outputStream.use { stream ->
            stream.write(headBytes)
            for ((file, _, header) in parts) {
                coroutineContext.ensureActive()
                stream.write(header)
                FileInputStream(file).use { it.copyTo(stream) }
                stream.write(lineBreak)
            }
            stream.write(tail)
        }
    }

    suspend fun kitchenPlan(current: Session, day: String): JSONObject = request(
        "culinary/kitchen&target_date=${URLEncoder.encode(day, "UTF-8")}",
        session = current,
        maxChars = 8_388_608,
    )

    suspend fun kitchenOrderHistory(
        current: Session,
        day: String,
        period: KitchenPeriod,
        product: String,
    ): JSONObject = request(
        "culinary/kitchen&target_date=${archiveEncode(day)}&control_slot=${period.wire}" +
            "&history_product=${archiveEncode(product)}",
        session = current,
        maxChars = 8_388_608,
    )

    suspend fun kitchenHomePending(current: Session): Int {
        val payload = request("culinary/kitchenWeights", session = current)
        verifyKitchenHomeScope(payload, current.profile.organization)
        return (payload.opt("pending_count") as? Number)?.toInt()?.coerceAtLeast(0) ?: 0
    }

    suspend fun kitchenHomeShipments(current: Session): KitchenHomeShipments {
        val payload = request("culinary/shipments", session = current)
        return KitchenHomeShipments.decode(payload, current.profile.organization)
    }

    suspend fun kitchenWeightHistory(current: Session, day: String): JSONObject = request(
        "culinary/kitchenWeights&target_date=${URLEncoder.encode(day, "UTF-8")}",
        session = current,
        maxChars = 8_388_608,
    )

    fun canSubmitKitchenWeight(current: Session): Boolean {
        if (isLoopbackFixture()) return true
        return baseUrl.trimEnd(*charArrayOf()) == "https://kitchen-api.example" &&
            current.profile.organization == "nash" &&
            current.profile.role in setOf("root", "systemAnalyst", "chef", "sousChef") &&
            !current.culinarySession.isNullOrBlank()
    }

    suspend fun changeKitchenWeight(
        current: Session,
        change: KitchenWeightRequest,
    ): JSONObject {
        if (!canSubmitKitchenWeight(current)) throw AuthException(AuthFailure.AccessDenied)
        return request(
            "culinary/kitchenWeights",
            payload = change.payload(),
            session = current,
        )
    }

    suspend fun submitCulinaryPreorder(
        current: Session,
        order: CulinaryPreorderSubmission,
    ): JSONObject {
        if (!canSubmitCulinaryPreorders(current)) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        return request("culinary/preorders", payload = order.payload(), session = current)
    }

    suspend fun submitCulinary(
        current: Session,
        submission: CulinarySubmission,
    ): JSONObject {
        if (!canSubmitCulinaryReport(current)) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        return request("culinary/save", payload = submission.payload(), session = current)
    }

    suspend fun uploadCulinaryPhoto(
        current: Session,
        draft: CulinaryDraft,
        image: File,
    ): String = uploadJpeg(
        path = "culinary/photo",
        session = current,
        file = image,
        fields = mapOf(
            "report_date" to draft.day,
            "store_code" to draft.store,
            "product_id" to draft.product,
            "slot" to draft.slot,
            "operation_id" to draft.operation,
        ),
    )
}
