/*
 * Overlays locally known checks and drafts on server summary counts. culinarySummaryRows builds
 * one row per product of a slot, and the public functions count complete rows from it. Their
 * results are lifted to the highest floor recorded by drafts or receipts.
 */
package com.bravilia.aa.nativeapp

private fun culinarySummaryRows(
    slot: CulinarySlot, checks: List<CulinaryCheck>, drafts: List<CulinaryDraft>
): Map<String, CulinarySummaryRow> {
    // Checks match the slot object, while drafts below match its wire string; a later check for
    // the same product replaces an earlier one.
    val checkRows = checks.filter { it.slot == slot }.associateBy { it.product }
    val rows = LinkedHashMap<String, CulinarySummaryRow>()
    checkRows.forEach { (product, check) ->
        rows[product] = CulinarySummaryRow(
            stockSign = check.stock?.signum(), hasPhoto = check.hasPhoto
        )
    }
    // A draft replaces the check row for its product, and that product keeps its original position
    // in the map.
    drafts.filter { it.slot == slot.wire }.forEach { draft ->
        rows[draft.product] = CulinarySummaryRow(
            stockSign = if (draft.reset) {
                null
            } else {
                draft.stock?.toBigDecimalOrNull()?.signum()
            },
            hasPhoto = draft.hasPhoto,
            conflict = draft.conflictsWith(checkRows[draft.product]),
            floor = draft.summaryFloor ?: 0
        )
    }
    return rows
}

/** Local completed rows count in Summary, raised to the highest floor among them. */
fun culinaryLocalCompletion(slot: CulinarySlot, checks: List<CulinaryCheck>, drafts: List<CulinaryDraft>): Int {
    val completed = culinarySummaryRows(slot, checks, drafts).values.filter { it.complete(slot) }
    // Three complete rows whose highest floor is 5 give 5.
    return maxOf(
        completed.size,
        completed.maxOfOrNull { it.floor }
            ?: 0
    )
}

/** The local completion count after this visit, plus one if this product is not yet complete. */
fun culinarySummaryFloor(
    slot: CulinarySlot, product: String, baseline: Int, checks: List<CulinaryCheck>, drafts: List<CulinaryDraft>,
    receipts: List<CulinarySummaryReceipt>
): Int {
    val rows = culinarySummaryRows(slot, checks, drafts)
    val completed = rows.values.filter { it.complete(slot) }
    // Receipt floors are taken from every receipt passed in, without filtering by slot or product.
    val floor = maxOf(
        baseline, completed.size,
        completed.maxOfOrNull { it.floor } ?: 0,
        receipts.maxOfOrNull { it.floor } ?: 0
    )
    // A complete server check counts even when a draft row for the same product is incomplete.
    val currentComplete = rows[product]?.complete(slot) == true ||
        checks.any { it.product == product && it.slot == slot && CulinarySummaryRow(it.stock?.signum(), it.hasPhoto).complete(slot) }
    // A floor of 4 with the product incomplete returns 5.
    return floor + if (currentComplete) 0 else 1
}

/**
 * Merges local checks, drafts and receipts into the server counts of each
 * slot, capping every count at the store total.
 */
fun CulinaryStore.withSummary(
    checks: List<CulinaryCheck>, drafts: List<CulinaryDraft>, receipts: List<CulinarySummaryReceipt>
): CulinaryStore {
    // With nothing local, the same instance comes back unchanged.
    if (checks.isEmpty() && drafts.isEmpty() && receipts.isEmpty()) return this
    val byStore = LinkedHashMap<CulinarySlot, CulinaryCounts>()
    // Only slots already present in counts appear in the result.
    counts.forEach { (slot, awareness) ->
        val rows = culinarySummaryRows(slot, checks, drafts).values
        val completed = rows.filter { it.complete(slot) }
        val receiptFloor = (receipts.filter { it.slot == slot.wire }.maxOfOrNull { it.floor }?.toLong()) ?: 0L
        // Total 10, server complete 4, six complete rows and receipt floor 8 give 8; the count
        // never drops below the server value.
        val receiptComplete = maxOf(
            awareness.complete, completed.size.toLong(),
            completed.maxOfOrNull { it.floor }?.toLong() ?: 0L, receiptFloor
        ).coerceAtMost(total.toLong())
        val receiptMissing = maxOf(
            awareness.missingPhoto,
            rows.count { it.missingPhoto }.toLong()
        ).coerceAtMost(total.toLong())
        byStore[slot] = awareness.copy(
            checked = (if (slot.stockRequired) {
                val stockRows = rows.count { it.hasStock && !it.conflict }.toLong()
                // A receipt floor of 7 over a server complete of 5, with 2 server missing photos,
                // gives 9 checked.
                val receiptChecked = if (receiptFloor > awareness.complete) receiptFloor + awareness.missingPhoto else 0L
                maxOf(awareness.checked, stockRows, receiptChecked)
            } else receiptComplete).coerceAtMost(total.toLong()),
            complete = receiptComplete,
            missingPhoto = receiptMissing,
            // Partial rows: conflicts, and for stock slots rows missing a
            // photo or with a photo but no stock; missing photos are
            // subtracted again for stock slots.
            partial = (maxOf(
                awareness.partial + if (slot.stockRequired) awareness.missingPhoto else 0L,
                rows.count { !(!it.conflict && (!slot.stockRequired || (!it.missingPhoto && (!it.hasPhoto || it.hasStock)))) }
                    .toLong(),
                receiptMissing
            ).coerceAtMost(total.toLong())) - if (slot.stockRequired) receiptMissing else 0L
        )
    }
    // Code, title, total and meanRules carry over unchanged.
    return copy(counts = byStore)
}
