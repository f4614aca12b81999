/*
 * Turns each row of a report's complete history details into a SalesDynamicsCheck for that
 * report's store and date, keeping only rows with a non-blank article, manager and time.
 */
package com.bravilia.aa.nativeapp

internal suspend fun ArchiveRepository.pendingReportChecks(session: Session, report: ArchivedReport): List<SalesDynamicsCheck> {
    val details = completeHistoryDetails(session, report)
    val indexes = details.headers
    // indexOf gives -1 for an absent header and getOrNull(-1) is null, so a missing column makes
    // its filter below drop every row.
    val article = indexes.indexOf("Артикул")
    val manager = indexes.indexOf("ФИО менеджера")
    val time = indexes.indexOf("Время")
    val dateIndexes = listOf("Наименование", "Наименование товара").map { name -> indexes.indexOf(name) }
    val date = report.isoDate
    return details.rows.mapNotNull { row ->
        val position = row.getOrNull(article)?.trim().orEmpty().ifBlank { null } ?: return@mapNotNull null
        val seller = row.getOrNull(manager)?.trim().orEmpty().ifBlank { null } ?: return@mapNotNull null
        // A null cell makes the comparison null != false, which is true, so rows with a missing or
        // blank time are skipped.
        if (row.getOrNull(time)?.isBlank() != false) return@mapNotNull null
        SalesDynamicsCheck(
            position = SalesDynamicsPosition(report.store, position),
            day = date.orEmpty(),
            name = dateIndexes.firstNotNullOfOrNull { index -> row.getOrNull(index) } ?: position,
            manager = seller,
            report = report
        )
    }
}
