package com.bravilia.aa.nativeapp

import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AuthApi {

    suspend fun submitNoSales(
        current: Session,
        draft: NoSalesDraft,
        remote: NoSalesRemoteRecord,
        recordScoped: Boolean,
    ) {
        // Only record-scoped submissions are allowed outside the loopback fixture.
        if (!recordScoped && !isLoopbackFixture) throw AuthException(AuthFailure.AccessDenied)
        val checked = recordScoped || checkedNoSalesFixture
        val row = remote.row
        // A draft that names a different record, product or store than the remote row fails with
        // Conflict before anything is sent.
        if (row.id != draft.recordId || row.productId != draft.product || row.storeCode != draft.store) {
            throw AuthException(AuthFailure.Conflict)
        }
        // For photo_url, removePhoto wins over a new upload, and a new upload wins over the stored
        // URL.
        val record = JSONObject()
            .put("id", row.id)
            .put("product_id", row.productId)
            .put("product_barcode", row.barcode ?: JSONObject.NULL)
            .put("product_name", row.productName ?: JSONObject.NULL)
            .put("store_code", row.storeCode)
            .put("showcase", draft.showcase)
            .put("price_tag", draft.priceTag)
            .put("availability", draft.availability ?: JSONObject.NULL)
            .put("request_quantity", draft.quantity ?: JSONObject.NULL)
            .put("created_at", row.createdAt ?: JSONObject.NULL)
            .put("checked_at", draft.checkedAt)
            .put("user_id", current.profile.id)
            .put("user_full_name", current.profile.fullName)
            .put(
                "photo_url",
                if (draft.removePhoto) JSONObject.NULL else draft.uploadedPhoto ?: row.photoUrl ?: JSONObject.NULL,
            )
        record.put("price_tag_type", draft.printFormat ?: remote.fields.opt("price_tag_type") ?: JSONObject.NULL)
        record.put("price_tag_qty", draft.printQuantity ?: remote.fields.opt("price_tag_qty") ?: JSONObject.NULL)
        val exclusionEdit = draft.exclusionEdit
        // No edit keeps the remote value; an empty edit clears it.
        record.put(
            "exclude_until",
            if (exclusionEdit == null) {
                remote.fields.opt("exclude_until") ?: JSONObject.NULL
            } else {
                exclusionEdit.takeIf { it.isNotEmpty() } ?: JSONObject.NULL
            },
        )
        // The remote request status only stays while the requested quantity is unchanged.
        val requestStatus = remote.fields.opt("request_status")
            .takeIf { row.matchesRequestQuantity(draft.quantity) }
        record.put("request_status", requestStatus ?: JSONObject.NULL)
        // A missing or negative draft version, or one that differs from remote.version, fails with
        // Conflict.
        if (checked) {
            // Checked submissions must name the version they were based on.
            val expected = draft.submittedVersion?.takeIf { it >= 0L && it == remote.version }
                ?: throw AuthException(AuthFailure.Conflict)
            record.put("expected_version", expected)
        }
        val body = JSONObject().put("records", JSONArray().put(record))
        // A record-scoped submission takes its own route even though it is also checked.
        val route = when {
            recordScoped -> "nosales/syncRecordChecked"
            checked -> "nosales/syncChecked"
            else -> "nosales/sync"
        }
        val response = request(route, body, current)
        val synced = response.optJSONArray("synced_ids") ?: invalidResponse()
        // A checked sync must report exactly one id, and it must be this row's.
        if (checked && (synced.length() != 1 || synced.optString(0) != row.id)) {
            throw AuthException(AuthFailure.Conflict)
        }
        // An unchecked sync accepts the row id anywhere in the list. If the id is absent, the
        // response is invalid.
        if ((0 until synced.length()).any { synced.optString(it) == row.id }) return
        invalidResponse()
    }

    @Throws(AuthException::class, JSONException::class)
    suspend fun syncStorefrontVersion(current: Session, id: String, wire: JSONObject) {
        if (!isLoopbackFixture) throw AuthException(AuthFailure.AccessDenied)
        val body = JSONObject().put("records", JSONArray().put(wire))
        val response = request("storefrontReport/sync", body, current)
        val synced = response.optJSONArray("synced_ids") ?: invalidResponse()
        // This compares the raw element, so a non-string id never matches.
        if ((0 until synced.length()).any { synced.opt(it) == id }) return
        invalidResponse()
    }

    @Throws(AuthException::class)
    suspend fun exportStorefrontVersion(current: Session, id: String) {
        if (!isLoopbackFixture) throw AuthException(AuthFailure.AccessDenied)
        val response = request("storefrontReport/export", JSONObject().put("id", id), current)
        val fileName = response.opt("file_name") as? String ?: invalidResponse()
        // Both 3 and "3" parse, but 3.0 becomes "3.0" and is rejected.
        val itemsCount = response.opt("items_count")?.toString()?.toIntOrNull() ?: invalidResponse()
        // The export must be a non-empty spreadsheet with a bare file name.
        if (itemsCount < 1 || !fileName.endsWith(".xlsx", ignoreCase = true) || '/' in fileName || '\\' in fileName) {
            invalidResponse()
        }
    }

    private suspend fun download(route: String, current: Session, destination: File) {
        // outputStream() truncates an existing destination rather than appending to it.
        binary(route, current) { input ->
            destination.outputStream().use { output -> input.copyTo(output) }
        }
    }

    suspend fun warehouseList(
        current: Session,
        scope: String,
        reportDay: String? = null,
    ): PickingSnapshot {
        val wire = request(
            "warehouse/list",
            null,
            current,
            8 * 1024 * 1024,
        )
        val canCollect = wire.opt("can_collect") as? Boolean ?: invalidResponse()
        val stores = wire.objects("stores").map { store ->
            val code = store.optionalText("code") ?: invalidResponse()
            PickingStore(scope, code, store.optionalText("title") ?: code)
        }
        // If the profile has an assigned store, any other store in the list rejects the whole
        // snapshot.
        if (current.profile.storeCode?.let { assigned -> stores.any { it.code != assigned } } == true) invalidResponse()
        val allowedStores = stores.map { it.code }.toSet()
        val itemObjects = wire.objects("items")
        val items = itemObjects.map { pickingItem(scope, it) }
        // Every item must belong to a listed store, and item ids must be unique.
        if (items.any { it.store !in allowedStores } || items.map { it.id }.toSet().size != items.size) invalidResponse()
        // The report index is built only when a report day is given.
        val reportIndex = reportDay?.let {
            ReportPickingIndex.fromRows(it, current.profile.organization, itemObjects)
        }
        return PickingSnapshot(stores, items, canCollect, reportIndex = reportIndex)
    }
}
