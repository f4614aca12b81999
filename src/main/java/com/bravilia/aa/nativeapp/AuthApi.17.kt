package com.bravilia.aa.nativeapp

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This excerpt shows part of the AuthApi class: saving picking records, parsing
// picking items and lists from JSON responses, and the binary export and generic
// request calls. Members used here that the rest of the class declares:
//   fun open(route: String, current: Session?): HttpURLConnection
//   fun parseEnvelope(connection: HttpURLConnection, maxChars: Int, receiptOnly: Boolean): JSONObject
//   fun readWriteError(connection: HttpURLConnection): String?
//   fun JSONObject.optionalText(key: String): String?
//   fun invalidResponse(): Nothing
class AuthApi {
    /**
     * Each of submitted, submittedVersion and attempt must be present, or the call fails before
     * anything is sent.
     */
    suspend fun savePicking(current: Session, item: PickingItem, pending: PickingPending): PickingItem {
        val collected = pending.submitted ?: invalidResponse()
        val version = pending.submittedVersion ?: invalidResponse()
        val attempt = pending.attempt ?: invalidResponse()
        return request("warehouse/save", JSONObject()
            .put("id", item.id)
            .put("store_code", item.store)
            .put("collected", collected)
            .put("version", version)
            .put("operation_id", attempt), current)
            .let { data ->
                pickingItem(item.scope, data).also { savedItem ->
                    if (savedItem.id != item.id || savedItem.store != item.store || savedItem.version <= version || savedItem.collected != collected)
                        invalidResponse()
                }
            }
    }
    private fun JSONObject.objects(key: String): List<JSONObject> {
        val value = optJSONArray(key) ?: invalidResponse()
        // One element that is not an object rejects the whole list rather than skipping it.
        return List(value.length()) { value.optJSONObject(it) ?: invalidResponse() }
    }
    internal fun pickingItem(scope: String, data: JSONObject): PickingItem = PickingItem(
        scope,
        data.optionalText("id") ?: invalidResponse(),
        data.optionalText("store_code") ?: invalidResponse(),
        data.optionalText("product_id") ?: invalidResponse(),
        data.optionalText("product_name") ?: (data.optionalText("product_id") ?: invalidResponse()),
        data.optionalText("barcode"),
        data.optionalText("source") ?: invalidResponse(),
        (data.opt("quantity") as? Number ?: invalidResponse()).toInt(),
        data.optionalText("checked_at") ?: invalidResponse(),
        data.optionalText("manager_name"),
        data.optionalText("actor_name"),
        if (data.isNull("collected")) null else data.opt("collected") as? Boolean ?: invalidResponse(),
        (data.opt("version") as? Number ?: invalidResponse()).toLong()
    )
    suspend fun stores(current: Session): Map<String, String> = binary("sync/export&table=stores&format=binary&fmt=2&compression=gzip", current, ::storesConsumer)
    private suspend fun <T> binary(route: String, current: Session, consume: suspend (InputStream) -> T): T = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = open(route, current)
            connection.readTimeout = 180_000
            connection.setRequestProperty("Accept", "application/octet-stream")
            // Asking for identity stops the connection from decoding the body, so the consumer
            // gets the bytes exactly as the server sent them.
            connection.setRequestProperty("Accept-Encoding", "identity")
            when (connection.responseCode) {
                // The consumer must finish reading before it returns, because the stream is closed
                // here and then the connection disconnected.
                200 -> connection.inputStream.use { current ->
                    consume(current)
                }
                401, 403 -> throw AuthException(AuthFailure.AccessDenied)
                else -> throw AuthException(AuthFailure.Unavailable)
            }
        } finally {
            connection?.disconnect()
        }
    }
    private suspend fun request(
        route: String,
        body: JSONObject? = null,
        current: Session? = null,
        maxChars: Int = 256 * 1024,
        receiptOnly: Boolean = false,
        httpMethod: String = if (body == null) "GET" else "POST",
        expectedStatus: Int? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = open(route, current)
            // Only a POST with a body to these two routes counts as a write, and only writes pass
            // the server's error text on.
            val preorder = route == "culinary/preorders" && body != null
            val shipment = route == "culinary/shipments" && body != null
            val writeRequest = preorder || shipment
            // Other routes keep the timeout set by open.
            if (route.startsWith("warehouse/") || route == "storefrontReport/sync") connection.readTimeout = 15_000
            if (route == "storefrontReport/export") connection.readTimeout = 60_000
            connection.setRequestProperty("Accept", "application/json")
            if (route == "users/switchOwnRole") current?.chatSession?.let { connection.setRequestProperty("X-Chat-Session", it) }
            connection.requestMethod = httpMethod
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                val bytes = body.toString().encodeToByteArray()
                // This must be set before outputStream is opened, and the length must match
                // exactly.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            when (val status = connection.responseCode) {
                200, 201 -> {
                    // Both 200 and 201 are accepted unless the caller pins one of them.
                    if (expectedStatus != null && expectedStatus != status) invalidResponse()
                    parseEnvelope(connection, maxChars, receiptOnly)
                }
                400 -> if (preorder) throw AuthException(AuthFailure.PreorderRejected, writeError = readWriteError(connection)) else if (shipment) throw AuthException(AuthFailure.InvalidResponse, writeError = readWriteError(connection)) else invalidResponse()
                401 -> throw AuthException(AuthFailure.InvalidCredentials)
                // The raw status is kept only for culinary/access.
                403, 404 -> throw AuthException(AuthFailure.AccessDenied, httpStatus = status.takeIf { route == "culinary/access" }, writeError = if (writeRequest) readWriteError(connection) else null)
                409 -> throw AuthException(AuthFailure.Conflict, writeError = if (writeRequest) readWriteError(connection) else null)
                422 -> if (route == "culinary/save") throw AuthException(AuthFailure.ConfirmCulinaryStock) else invalidResponse()
                in 500..599 -> throw AuthException(AuthFailure.Unavailable, status)
                429 -> throw AuthException(AuthFailure.Unavailable, 429)
                else -> invalidResponse()
            }
        } catch (_: IOException) {
            // Network failures while sending or reading all count as the service being
            // unavailable.
            throw AuthException(AuthFailure.Unavailable)
        } catch (_: JSONException) {
            invalidResponse()
        } finally {
            connection?.disconnect()
        }
    }
}
