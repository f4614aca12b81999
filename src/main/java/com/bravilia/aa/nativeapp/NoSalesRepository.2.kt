/*
 * Maps a permissions role to a fixed no-sales read scope, and picks a store's current record for
 * one product from the DAO's product records.
 */
package com.bravilia.aa.nativeapp

private const val FlutterSnapshotReceipt = "flutter:nosales-snapshot:v1"

/**
 * Listed senior roles get null, not a fixed scope; any unlisted role is denied.
 */
internal fun Profile.fixedNoSalesReadAccess(): NoSalesReadAccess? = when (permissionsRole) {
    "warehouse", "seller" -> NoSalesReadAccess.Assigned
    "accountant", "categoryManager" -> NoSalesReadAccess.Network
    "root", "admin", "director", "manager", "systemAnalyst" -> null
    else -> NoSalesReadAccess.Denied
}

suspend fun NoSalesDao.currentRecord(
    scope: String,
    store: String,
    product: String,
): NoSalesEntry? {
    val visibleProductRecords = productRecords(scope, store, product)
    val liveRow = NoSalesReport(rows = visibleProductRecords.map { it.row }, null)
        .currentRows(store)
        .singleOrNull()
    return visibleProductRecords.firstOrNull { it.row.id == liveRow?.id }
}
