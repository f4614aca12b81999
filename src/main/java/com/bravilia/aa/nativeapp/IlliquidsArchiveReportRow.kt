package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

/**
 * Availability is clamped to the Int range before narrowing, so oversized values saturate rather
 * than wrap.
 */
fun IlliquidsCheck.archiveReportRow(): NoSalesWireRow = NoSalesWireRow(
    id = "$day:$store:$article",
    kind = article,
    null,
    srcKind = productName,
    city = store,
    showcase = showcase,
    priceTag = priceTag,
    stock = availability?.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())?.toInt(),
    neededStock = requestQuantity,
    null,
    checkedAt = checkedAt,
    null,
    manager = manager,
    photo = if (photoEligible) photo else null,
    photoEligible = 1,
    tags = tagType,
    assigned = tagQuantity?.toString(),
    excludedUntil = excludedUntil,
)
