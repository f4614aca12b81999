/*
 * Converts an IlliquidsCheck into a NoSalesWireRow marked as synced (synced = 1), with barcode,
 * createdAt and userId left null.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

fun IlliquidsCheck.archiveReportRow(): NoSalesWireRow = NoSalesWireRow(
    id = "$day:$store:$article",
    productId = article,
    barcode = null,
    productName = productName,
    storeCode = store,
    showcase = showcase,
    priceTag = priceTag,
    availability = availability?.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())?.toInt(),
    requestQuantity = requestQuantity,
    createdAt = null,
    checkedAt = checkedAt,
    userId = null,
    userName = manager,
    photoUrl = if (photoEligible) photo else null,
    synced = 1,
    priceTagType = tagType,
    priceTagQuantity = tagQuantity?.toString(),
    excludeUntil = excludedUntil,
)
