package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlin.sequences.asSequence
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AuthApi(private val baseUrl: String) {
    suspend fun supportsRecordScopedNoSales(current: Session): Boolean {
        val capability = request("nosales/syncRecordChecked", session = current)
        // Only a JSON boolean true counts; a missing key or the string "true" gives false.
        return capability.opt("record_scoped") == true
    }
    suspend fun noSalesRecord(
        current: Session,
        id: String,
        recordScoped: Boolean = false,
    ): NoSalesRemoteRecord {
        if (!recordScoped && !isLoopbackFixture()) throw AuthException(AuthFailure.AccessDenied)
        // Encoding stops an id containing & or = from adding query parameters.
        val escaped = URLEncoder.encode(id, "UTF-8")
        val path = if (recordScoped) "nosales/syncRecordChecked" else "nosales/show"
        val json = request(path + "&id=$escaped", session = current)
        val snapshot = LinkedHashMap<String, Any?>().apply {
            // JSON nulls become Kotlin null rather than the JSONObject.NULL sentinel, and key
            // order follows the response.
            json.keys().asSequence().forEach { key -> put(key, if (json.isNull(key)) null else json.opt(key)) }
        }
        val remote = try { NoSalesWireRow.fromSnapshot(snapshot) } catch (_: IOException) { invalidResponse() }
        // A response for a different record is rejected.
        if (remote.id != id) invalidResponse()
        return NoSalesRemoteRecord(remote, json)
    }
    // The checked fixture path is disabled; the loopback probe is still evaluated.
    val checkedNoSalesFixture: Boolean
        get() {
            isLoopbackFixture()
            return false
        }
    suspend fun uploadNoSalesPhoto(
        current: Session,
        recordId: String,
        file: File,
        recordScoped: Boolean,
    ): String {
        // checkedNoSalesFixture always returns false, so unscoped uploads are always denied.
        if (!recordScoped && !checkedNoSalesFixture) throw AuthException(AuthFailure.AccessDenied)
        val source = uploadJpeg(
            "noSalesPhoto/upload",
            current,
            file,
            mapOf("record_id" to recordId),
            recordScoped = recordScoped,
        )
        // The returned source must resolve to an authenticated path under baseUrl.
        if (ArchivePhotoSource.catalog(source, baseUrl)?.authenticatedPath == null) invalidResponse()
        return source
    }
    @Throws(AuthException::class, JSONException::class)
    suspend fun submitImportedNoSales(
        current: Session,
        draft: NoSalesDraft,
        source: NoSalesFlutterSource,
        remote: NoSalesRemoteRecord,
        recordScoped: Boolean,
    ) {
        if (!recordScoped && !checkedNoSalesFixture) throw AuthException(AuthFailure.AccessDenied)
        if (!draft.canSubmitFlutterAgainst(source, remote)) throw AuthException(AuthFailure.Conflict)
        // A local photo must be uploaded before its record is submitted.
        if (source.localPhoto && source.uploadedPhoto == null) invalidResponse()
        source.receiptPhoto?.let { photo ->
            val photoSource = ArchivePhotoSource.catalog(photo, baseUrl)
            if (photoSource?.authenticatedPath == null) invalidResponse()
        }
        val original = remote.row
        val imported = source.row
        // Identity fields come from the server copy, so an import cannot retarget another record.
        val record = JSONObject()
            .put("id", original.id)
            .put("product_id", original.productId)
            .put("store_code", original.storeCode)
            .put("product_name", original.productName ?: JSONObject.NULL)
            .put("product_barcode", original.barcode ?: JSONObject.NULL)
            .put("showcase", draft.showcase)
            .put("price_tag", draft.priceTag)
            .put("availability", draft.availability ?: JSONObject.NULL)
            .put("request_quantity", draft.quantity ?: JSONObject.NULL)
            .put("request_status", imported.requestStatus ?: JSONObject.NULL)
            .put("price_tag_type", imported.priceTagType ?: JSONObject.NULL)
            .put("price_tag_qty", imported.priceTagQuantity ?: JSONObject.NULL)
            .put("exclude_until", imported.excludeUntil ?: JSONObject.NULL)
            .put("photo_url", source.receiptPhoto ?: JSONObject.NULL)
            .put("created_at", original.createdAt ?: JSONObject.NULL)
            .put("checked_at", draft.checkedAt)
            .put("user_id", current.profile.id)
            .put("user_full_name", current.profile.fullName)
            .put("expected_version", remote.version)
        val response = request(
            if (recordScoped) "nosales/syncRecordChecked" else "nosales/syncChecked",
            JSONObject().put("records", JSONArray().put(record)),
            current,
        )
        val synced = response.optJSONArray("synced_ids") ?: invalidResponse()
        // The server must acknowledge exactly this one id; anything else counts as a conflict.
        if (synced.length() != 1 || synced.optString(0) != original.id) throw AuthException(AuthFailure.Conflict)
    }
    suspend fun submitNoSalesReset(
        current: Session,
        remote: NoSalesRemoteRecord,
        recordScoped: Boolean = false,
    ) {
        // && binds tighter than ||, so this denies when the call is unscoped with the fixture off,
        // or whenever canResetCheck refuses, even for record-scoped calls.
        if (!recordScoped && !checkedNoSalesFixture || !canResetCheck(remote.row, current.profile)) throw AuthException(AuthFailure.AccessDenied)
        val original = remote.row
        // A null, negative or Long.MAX_VALUE version is rejected as an invalid response; 0 through
        // Long.MAX_VALUE - 1 pass.
        val version = remote.version?.takeIf { it in 0L until Long.MAX_VALUE } ?: invalidResponse()
        val record = JSONObject()
            .put("id", original.id)
            .put("product_id", original.productId)
            .put("store_code", original.storeCode)
            .put("product_name", original.productName ?: JSONObject.NULL)
            .put("product_barcode", original.barcode ?: JSONObject.NULL)
            .put("created_at", original.createdAt ?: JSONObject.NULL)
            .put("expected_version", version)
        // Every check field is sent as explicit null so the reset clears it instead of leaving it
        // unchanged.
        listOf(
            "showcase", "price_tag", "availability", "request_quantity", "request_status",
            "price_tag_type", "price_tag_qty", "exclude_until", "photo_url",
            "checked_at", "user_id", "user_full_name",
        ).forEach { record.put(it, JSONObject.NULL) }
        val response = request(
            if (recordScoped) "nosales/syncRecordChecked" else "nosales/syncChecked",
            JSONObject().put("records", JSONArray().put(record)),
            current,
        )
        val synced = response.optJSONArray("synced_ids") ?: invalidResponse()
        if (synced.length() != 1 || synced.optString(0) != original.id) throw AuthException(AuthFailure.Conflict)
    }
}
