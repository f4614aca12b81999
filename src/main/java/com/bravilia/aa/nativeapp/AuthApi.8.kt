package com.bravilia.aa.nativeapp

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AuthApi(val baseUrl: String) {
    suspend fun noSalesArchivedDays(current: Session): Map<String, List<NoSalesArchivedDay>> {
        if (!current.profile.canViewOtherStoresNoSales) throw AuthException(AuthFailure.AccessDenied)
        val response = request("archive/speedSessions", null, current, 4 * 1024 * 1024)
        // The org check runs only when the server sends org_code. A mismatch rejects the whole
        // archive rather than filtering stores.
        if (response.has("org_code") && response.opt("org_code") != current.profile.organization) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        // A reply without by_store yields an empty map, not an error.
        val source = response.optJSONObject("by_store") ?: return emptyMap()
        val result = linkedMapOf<String, List<NoSalesArchivedDay>>()
        val storeCodes = source.keys()
        while (storeCodes.hasNext()) {
            val storeCode = storeCodes.next()
            val rows = source.optJSONArray(storeCode) ?: continue
            val days = (0 until rows.length()).mapNotNull { index ->
                val row = rows.optJSONObject(index) ?: return@mapNotNull null
                val day = row.optString("day").trim()
                val count = row.optInt("check_count")
                // optInt gives 0 for a missing or non-numeric check_count, so such rows are
                // dropped along with blank days.
                if (day.isEmpty() || count <= 0) return@mapNotNull null
                NoSalesArchivedDay(day, count, row.optString("time_min"), row.optString("time_max"))
            }
            // Stores left with no valid days are omitted. linkedMapOf keeps the order in which the
            // server listed the stores.
            if (days.isNotEmpty()) result[storeCode] = days
        }
        return result
    }

    suspend fun storefrontList(current: Session, store: String): JSONObject =
        request(
            "storefront/list&store_code=" + URLEncoder.encode(store, "UTF-8"),
            null,
            current,
            8 * 1024 * 1024
        )

    suspend fun saveStorefrontDirectoryEntry(
        current: Session,
        store: String,
        entry: StorefrontEntry
    ) {
        if (!isLoopbackFixture() || !current.profile.canManageStorefronts) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        val response = request(
            "storefront/save",
            directoryRow(entry, store),
            current
        )
        // The server must echo the same id; anything else counts as an invalid response.
        if (response.opt("id") != entry.id) invalidResponse()
    }

    suspend fun deleteStorefrontDirectoryEntry(
        current: Session,
        store: String,
        entry: StorefrontEntry
    ) {
        if (!isLoopbackFixture() || !current.profile.canManageStorefronts) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        val response = request(
            "storefront/delete",
            JSONObject()
                .put("id", entry.id)
                .put("store_code", store)
                .put("name", entry.name),
            current
        )
        if (response.opt("id") != entry.id) invalidResponse()
    }

    suspend fun storefrontReport(
        current: Session,
        store: String,
        front: String,
        history: Boolean = false
    ): JSONObject =
        request(
            (if (history) "storefrontReport/history" else "storefrontReport/latest") +
                "&store_code=" +
                URLEncoder.encode(store, "UTF-8") +
                "&storefront_id=" +
                URLEncoder.encode(front, "UTF-8"),
            null,
            current,
            8 * 1024 * 1024
        )

    suspend fun queueStorefrontPriceTag(current: Session, payload: JSONObject) {
        if (!isLoopbackFixture()) throw AuthException(AuthFailure.AccessDenied)
        request("pricetag/queue", payload, current, receiptOnly = true)
    }

    suspend fun createStorefrontTask(
        current: Session,
        store: StorefrontStore,
        element: StorefrontMapElement,
        linkedId: String?,
        notes: String,
        deadline: String?
    ) = withContext(Dispatchers.IO) {
        if (!isLoopbackFixture()) throw AuthException(AuthFailure.AccessDenied)
        val profile = current.profile
        // Without linkedId the id is built from number, else name: store "S1" with name "A" and no
        // number gives "sf_S1_A".
        val productId = linkedId ?: "sf_${store.code}_${(element.number ?: element.name)}"
        val fields = linkedMapOf(
            "created_by" to profile.id,
            "created_by_name" to profile.fullName,
            "stores" to JSONArray(listOf(store.code)).toString(),
            "users" to JSONArray(listOf(profile.id)).toString(),
            "articles" to JSONArray(listOf(productId)).toString(),
            "title" to "Витрина ${element.title}",
            "quantity" to "1",
            "store_code" to store.code,
            "store_name" to store.title,
            "product_id" to productId,
            "product_name" to element.title,
            "executor_id" to profile.id,
            "executor_name" to profile.fullName
        )
        // Notes are trimmed; blank notes are not sent at all.
        if (notes.isNotBlank()) fields["notes"] = notes.trim()
        deadline?.let { fields["deadline"] = it }
        // A random UUID in the boundary makes it unlikely that any field value contains the
        // delimiter line.
        val boundary = "aa-native-${UUID.randomUUID()}"
        val bodyText = buildString {
            fields.forEach { (name, value) ->
                append("--").append(boundary).append("\r\n")
                append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                append(value).append("\r\n")
            }
            append("--").append(boundary).append("--\r\n")
        }.toByteArray(Charsets.UTF_8)
        val connection = open(URL("${baseUrl.trimEnd('/')}/api/tasks"), current)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Content-Length must be the UTF-8 byte count, not the character count. The Cyrillic
            // "Витрина" in the title is 7 letters but 14 bytes.
            connection.setFixedLengthStreamingMode(bodyText.size)
            connection.outputStream.use { it.write(bodyText) }
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val envelope = parseEnvelope(connection, 32768, receiptOnly = true)
                    val task = envelope.optJSONObject("task")
                    if (task?.storefrontText("id") == null) invalidResponse()
                }
                HttpURLConnection.HTTP_UNAUTHORIZED,
                HttpURLConnection.HTTP_FORBIDDEN ->
                    throw AuthException(AuthFailure.AccessDenied)
                // Rate limiting and server errors both map to Unavailable; other unexpected codes
                // are invalid responses.
                429, in 500..599 -> throw AuthException(AuthFailure.Unavailable)
                else -> invalidResponse()
            }
        } catch (error: IOException) {
            // This also covers failures while writing the body.
            throw AuthException(AuthFailure.Unavailable)
        } catch (error: JSONException) {
            invalidResponse()
        } finally {
            // This runs on every path, including the AuthException thrown for error statuses.
            connection.disconnect()
        }
    }

}
