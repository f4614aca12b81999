/*
 * Turns a per-entry content-type function into an index-based lookup over items.
 */
package com.bravilia.aa.nativeapp

@Suppress("FunctionName")
internal fun ReportItemsContentType(items: List<CatalogReportEntry>, contentType: (CatalogReportEntry) -> Any?): ((Int) -> Any?) = { i -> contentType(items[i]) }
