/*
 * Builds a JSON text snapshot of a catalog product and its per-store stock states, with each field
 * masked by a set of visible permission keys. The product level derives price, quantity and
 * minimum from the store list, then embeds one object per store. Each store object merges saved
 * note fields with the store's own values. Every value passes through noteSnapshotField and
 * putNullable, so hidden or missing values become JSON null and their keys stay present.
 */
package com.bravilia.aa.nativeapp

import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Because both spellings of every report index are added, this set passes allowsCatalogNoteReport
 * for indexes 1 to 12 except 4, which also needs margin and cluster_status.
 */
internal val catalogNoteFieldPermissions = buildSet {
    add("ctr")
    add("report_buttons")
    (1..12).forEach { index ->
        add("report$index")
        add("report_$index")
    }
}

/**
 * A report needs report_buttons plus both spellings of its key, so report4 fails unless margin and
 * cluster_status are also present.
 */
internal fun Set<String>.allowsCatalogNoteReport(index: Int): Boolean =
    contains("report_buttons") &&
        contains("report$index") &&
        contains("report_$index") &&
        (index != 4 || (contains("margin") && contains("cluster_status")))

internal fun CatalogProduct.noteSnapshot(
    stores: List<StockActualizationState>,
    visible: Set<String>,
    across: Boolean
): String {
    val dates = CatalogNoteDates()
    // This timestamp fills createdAt and updatedAt when they are missing or cannot be formatted.
    val now = dates.local.format(Date())
    val prices = stores.mapNotNull { it.price }
    // Price averages the non-null store prices, so 10 and 20 give 15.0. With no prices it falls
    // back to basePrice, then 0.0, and it is 0.0 when sale_price is hidden.
    val price = if ("sale_price" in visible) prices.takeIf { it.isNotEmpty() }?.average() ?: basePrice ?: 0.0 else 0.0
    // For a non-empty store list the null stock values count as 0. Only an empty list uses
    // baseQuantity, and only when across is true.
    val quantity = if ("stock" in visible) stores.takeIf { it.isNotEmpty() }?.sumOf { it.stock ?: 0.0 }
        ?: if (across) baseQuantity ?: 0.0 else 0.0 else 0.0
    val minimum = if ("min_stock" in visible) stores.takeIf { it.isNotEmpty() }?.sumOf { it.minimum ?: 0.0 }
        ?: if (across) baseMinimum ?: 0.0 else 0.0 else 0.0
    return JSONObject()
        .put("id", id)
        .put("name", name)
        .putNullable("description", description)
        .put("barcode", barcode)
        .putNullable("sku", sku)
        .putNullable("category", category)
        .putNullable("subgroup1", subgroup1)
        .putNullable("subgroup2", subgroup2)
        .putNullable("manager", manager)
        .putNullable("cluster", cluster)
        .put("price", price)
        .put("quantity", quantity)
        .put("unit", unit ?: "шт")
        .put("minQuantity", minimum)
        .putNullable("imageUrl", imageUrl)
        .put("isActive", active)
        .put("version", version ?: 1L)
        .put("createdAt", dates.format(createdAt) ?: now)
        .put("updatedAt", dates.format(updatedAt) ?: now)
        .putNullable("lastModifiedBy", lastModifiedBy)
        .put("storeStates", JSONArray(stores.map { it.noteSnapshot(visible, dates) }))
        .toString()
}

private fun StockActualizationState.noteSnapshot(visible: Set<String>, dates: CatalogNoteDates): JSONObject {
    // When noteFields is set it must be valid JSON object text, or the constructor throws.
    val saved = noteFields?.let(::JSONObject)
    return JSONObject()
        .put("storeCode", store)
        .noteSnapshotField(visible, "supplier", "supplier", supplier)
        .noteSnapshotField(visible, "minStock", "min_stock", minimum)
        .noteSnapshotField(visible, "status", "status", status)
        .noteSnapshotField(visible, "stock", "stock", stock)
        .noteSnapshotField(visible, "stockDays", "stock_days", stockDays)
        .noteSnapshotField(visible, "lastReceiptDate", "last_receipt_date", dates.format(receiptDate))
        .noteSnapshotField(visible, "lastReceiptQuantity", "last_receipt_quantity", receiptQuantity)
        .noteSnapshotField(visible, "lastReceiptPrice", "last_receipt_price", receiptPrice)
        .noteSnapshotField(visible, "salePrice", "sale_price", price)
        .noteSnapshotField(visible, "markup", "markup", markup)
        .noteSnapshotField(visible, "ssr", "ssr", ssr)
        .noteSnapshotField(visible, "requestDate", "request_date", dates.format(requestDate))
        .noteSnapshotField(visible, "requestQuantity", "request_quantity", requestQuantity)
        .noteSnapshotField(visible, "requestSupplier", "request_supplier", requestSupplier)
        .noteSnapshotField(visible, "ctr", "ctr", saved?.opt("ctr"))
        .apply {
            (1..12).forEach { index ->
                // Saved note fields win; otherwise reports 1, 2 and 4 fall back to the store's own values.
                val value = saved?.opt("report_$index") ?: when (index) {
                    1 -> absence
                    2 -> report
                    4 -> clusterStatus
                    else -> null
                }
                // All twelve report keys are always written, as null when the report is not
                // allowed or has no value.
                putNullable(
                    "report$index",
                    value.takeIf { visible.allowsCatalogNoteReport(index) }
                )
            }
        }
}

/**
 * The permission key can differ from the output name; for example, minStock is gated by min_stock.
 */
private fun JSONObject.noteSnapshotField(
    visible: Set<String>,
    name: String,
    key: String,
    value: Any?
): JSONObject = putNullable(name, value.takeIf { key in visible })

/**
 * The null is replaced because org.json removes a key that is put with null.
 */
private fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
    put(name, value ?: JSONObject.NULL)
