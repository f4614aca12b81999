/*
 * Loads sales from loadArchiveHistorySales for the given stores, date and articles, with
 * includeSales set to true.
 */
package com.bravilia.aa.nativeapp

private suspend fun SessionViewModel.prepareArchiveDaySales(
    session: Session,
    storeCodes: List<String>,
    date: String,
    articles: List<String>,
): Map<String, NoSalesDailySales> = loadArchiveHistorySales(
    session = session,
    storeCodes = storeCodes,
    date = date,
    articles = articles,
    includeSales = true,
)
