/*
 * Decodes a JSON day report into an immutable board of pre-order rows, a store-name map and a dish
 * catalog. Any malformed or inconsistent entry rejects the whole payload through
 * invalidPreorderBoard, so no partial board is ever returned. decode reads stores first, then the
 * catalog, then rows, so each row can look up its store name in the map already built. Alongside
 * the typed values it builds a canonical JSON copy holding only the fields it read, serialized as
 * cache. Cancelled rows are kept and flagged, not dropped.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A complete immutable Culinary-planning board. */
data class CulinaryPreorderBoard(
    val rows: List<CulinaryPreorder>,
    /** Culinary-plan store code to human-readable store name. */
    val stores: Map<String, String>,
    /** Dishes listed in the board's catalog. */
    val catalog: List<CulinaryPreorderDish>,
    /** Canonical JSON snapshot of the decoded board, including cancelled rows. */
    val cache: String,
) {
    companion object {
        /** Requires an exact full-day DTO and rejects rather than partially trusting it. */
        @Throws(IOException::class, JSONException::class)
        fun decode(
            data: JSONObject,
            day: String,
            organization: String,
        ): CulinaryPreorderBoard {
            // A missing report_date also rejects here, because null never equals the non-null day.
            if (data.culinaryText("report_date") != day) invalidPreorderBoard()
            val storeValues = data.optJSONArray("stores") ?: invalidPreorderBoard()
            val rowValues = data.optJSONArray("rows") ?: invalidPreorderBoard()
            // Only the catalog is optional: if it is absent the catalog is empty, while a missing
            // stores or rows array rejects the board.
            val catalogValues = data.optJSONArray("catalog") ?: JSONArray()
            // These caps bound the work done on one payload; going over any of them rejects the
            // board rather than truncating it.
            if (
                storeValues.length() > 1000 ||
                rowValues.length() > 20000 ||
                catalogValues.length() > 20000
            ) {
                invalidPreorderBoard()
            }

            val stores = linkedMapOf<String, String>()
            val canonicalStores = JSONArray()
            val canonicalRows = JSONArray()
            val canonicalCatalog = JSONArray()
            for (index in 0 until storeValues.length()) {
                val store = storeValues.optJSONObject(index) ?: invalidPreorderBoard()
                val code = store.culinaryText("code") ?: invalidPreorderBoard()
                // A store without a title shows its code as its display name.
                val title = store.culinaryText("title") ?: code
                // put returns the previous value for the key, so a repeated store code rejects the
                // board instead of overwriting the earlier entry.
                if (stores.put(code, title) != null) invalidPreorderBoard()
                canonicalStores.put(JSONObject().put("code", code).put("title", title))
            }

            val productIds = linkedSetOf<String>()
            val catalog = ArrayList<CulinaryPreorderDish>(catalogValues.length())
            for (index in 0 until catalogValues.length()) {
                val dish = catalogValues.optJSONObject(index) ?: invalidPreorderBoard()
                val productId = dish.culinaryText("product_id") ?: invalidPreorderBoard()
                val product = dish.culinaryText("product_name") ?: invalidPreorderBoard()
                val group = dish.culinaryText("subgroup1")
                // add returns false for an id already seen, so duplicate catalog product ids
                // reject the board.
                if (!productIds.add(productId)) invalidPreorderBoard()
                canonicalCatalog.put(
                    JSONObject()
                        .put("product_id", productId)
                        .put("product_name", product)
                        .put("subgroup1", group),
                )
                catalog += CulinaryPreorderDish(productId, product, group)
            }

            val ids = linkedSetOf<String>()
            val output = mutableListOf<CulinaryPreorder>()
            // The parser and the formatter are created once and shared by every row.
            val parser = NoSalesTimestampParser()
            val compactDue = preorderDateFormat("dd.MM.yyyy HH:mm")
            for (index in 0 until rowValues.length()) {
                val value = rowValues.optJSONObject(index) ?: invalidPreorderBoard()
                val id = value.culinaryText("id") ?: invalidPreorderBoard()
                val organizationCode = value.culinaryText("org_code")
                // A row rejects the board on a repeated id, on a target_date other than day, or on
                // an org_code naming another organization; a row with no org_code is accepted.
                if (!ids.add(id) || value.culinaryText("target_date") != day ||
                    (organizationCode != null && organizationCode != organization)
                ) {
                    invalidPreorderBoard()
                }
                val storeCode = value.culinaryText("store_code") ?: invalidPreorderBoard()
                val productId = value.culinaryText("product_id") ?: invalidPreorderBoard()
                val product = value.culinaryText("product_name") ?: productId
                // Quantity must be present and strictly positive, so a zero or negative weight
                // rejects the board.
                val quantity = value.culinaryStock("quantity_kg")?.takeIf { it.signum() > 0 } ?:
                    invalidPreorderBoard()
                val dueText = value.culinaryText("due_at") ?: invalidPreorderBoard()
                val dueDate = culinaryPreorderDue(dueText, parser) ?: invalidPreorderBoard()
                // The resolved due moment must fall on the report day itself; a due_at that
                // resolves to the following day rejects the board.
                if (culinaryDay(dueDate) != day) invalidPreorderBoard()
                val state = value.culinaryText("state")
                // A missing state, or any value other than these two, rejects the board.
                if (state != "active" && state != "cancelled") invalidPreorderBoard()

                val shipment = value.culinaryText("shipment_status")
                val creator = value.culinaryText("created_name")
                val creatorId = value.culinaryText("created_by")
                // Version is read leniently through toString, so numeric and string forms both
                // parse. Values that are missing, unparsable, below 1 or equal to Int.MAX_VALUE
                // become null instead of rejecting, e.g. "3" gives 3 while "0" gives null.
                val version = value.opt("version")?.toString()
                    ?.toIntOrNull()?.takeIf { it in 1 until Int.MAX_VALUE }
                val note = value.culinaryText("note")
                // With org.json, putting a null value removes the key, so absent optional fields
                // are left out of the canonical row; due_at keeps the original text.
                canonicalRows.put(
                    JSONObject()
                        .put("id", id)
                        .put("target_date", day)
                        .put("store_code", storeCode)
                        .put("product_id", productId)
                        .put("product_name", product)
                        .put("quantity_kg", quantity)
                        .put("due_at", dueText)
                        .put("state", state)
                        .put("shipment_status", shipment)
                        .put("created_name", creator)
                        .put("created_by", creatorId)
                        .put("version", version)
                        .put("note", note),
                )

                // The store name falls back to the raw code when the row's store_code is not in
                // the stores list.
                output +=
                    CulinaryPreorder(
                        id = id,
                        product = product,
                        store = stores[storeCode] ?: storeCode,
                        weight = quantity,
                        due = compactDue.format(dueDate),
                        cancelled = state == "cancelled",
                        additionalDelivery =
                            shipment == "extra_delivery_required",
                        creator = creator,
                        note = note,
                        productId = productId,
                        storeCode = storeCode,
                        creatorId = creatorId,
                        version = version,
                        dueMillis = dueDate.time,
                    )
            }

            // The cache is built from the canonical arrays rather than from data, so fields that
            // decode never read are dropped from it.
            val cache =
                JSONObject()
                    .put("report_date", day)
                    .put("stores", canonicalStores)
                    .put("rows", canonicalRows)
                    .put("catalog", canonicalCatalog)
                    .toString()
            return CulinaryPreorderBoard(output, stores, catalog, cache)
        }
    }
}
