/*
 * Turns a per-entry key function into an index-based key lookup over items.
 */
package com.bravilia.aa.nativeapp

@Suppress("FunctionName")
internal fun ReportItemsKey(items: List<CatalogReportEntry>, key: (CatalogReportEntry) -> Any): ((Int) -> Any) = { i -> key(items[i]) }
