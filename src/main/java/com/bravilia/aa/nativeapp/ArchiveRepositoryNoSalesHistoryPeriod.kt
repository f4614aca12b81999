/*
 * Builds a no-sales history for a date range from every archived snapshot, not just the latest.
 * Reports in range are read through readHistoryFiles, positions are deduplicated, then grouped
 * into one date-sorted timeline per store and product.
 */
package com.bravilia.aa.nativeapp

/** Ста́тус «нет продаж» по периоду: все снимки, не только последний. */
internal suspend fun ArchiveRepository.noSalesHistoryPeriod(
    from: String,
    through: String,
    session: Session,
    store: String?,
): NoSalesArchivePeriod {
    // Dates compare as strings, so ordering holds only for fixed-width ISO-style values; an
    // inverted range returns an empty period.
    if (from > through) {
        return NoSalesArchivePeriod(through, emptyList())
    }
    val reports = reportsInRange(session, from, through, store)
    // Keyed by date, store and product, so a repeated position replaces the earlier one.
    val all = LinkedHashMap<Triple<String?, String, String>, NoSalesArchivePosition>()
    readHistoryFiles(session, reports) { report, details ->
        readNoSalesArchivePositions(report, details).forEach {
            all[Triple(report.isoDate, report.store, it.row.productId)] = it
        }
    }
    val timelines = all.entries
        .groupBy({ it.value.report.store to it.value.row.productId }, { it.value })
        .map { (_, positions) -> NoSalesArchiveTimeline(positions.sortedBy { it.report.isoDate }) }
    return NoSalesArchivePeriod(through, timelines)
}
