/*
 * Validates JSON responses for archived reports and turns them into typed results: store lists,
 * one page of a report listing, and a single report's header-and-row table. Each parser first
 * checks that any organization code in the response equals the requested one. It then walks the
 * arrays in order and aborts through invalidArchive or invalidPlan on missing fields, duplicates,
 * oversized arrays or entries outside the requested filters. Small helpers switch dates between
 * dotted and dashed forms, URL-encode values and normalize JSON facts to trimmed lowercase text
 * for the showcase and yes/no parsers.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Only reverses the dash-separated parts without validating them, so "a-b-c" becomes "c.b.a"
 * whatever the part count.
 */
internal fun archiveDisplayDate(value: String): String =
  value.split('-').asReversed().joinToString(".")

/**
 * Inverse of archiveDisplayDate: "c.b.a" becomes "a-b-c".
 */
internal fun reportIsoDate(value: String): String =
  value.split('.').asReversed().joinToString("-")

internal fun archiveEncode(value: String): String =
  URLEncoder.encode(value, "UTF-8")

/**
 * A missing key and JSON null both give an empty string, so callers cannot tell them apart from an
 * empty value.
 */
internal fun JSONObject.archiveFact(key: String): String =
  opt(key)?.takeUnless { it == JSONObject.NULL }?.toString()?.trim()?.lowercase().orEmpty()

internal fun String.archiveShowcase(): Int {
  // Numeric strings 0 to 3 are returned as they are, while "7" falls through to text matching.
  // Branch order matters below because the first match wins, and unmatched text maps to 3.
  toIntOrNull()?.takeIf { it in 0..3 }?.let { return it }
  return when {
    contains("") ||
      contains("mix") -> 2

    contains("") ||
      this in setOf("", "", "") -> 0

    contains("не виден") ||
      contains("не видно") -> 3

    contains("") ||
      this in setOf("", "yes", "true") -> 1

    else -> 3
  }
}

internal fun String.archiveBinary(priceTag: Boolean = false): Boolean? {
  // Any integer is decided by sign, so "0" and "-2" give false and "4" gives true. Text is checked
  // against the affirmative set before the negative one, priceTag enables one extra pattern in
  // each, and null means undecided.
  toIntOrNull()?.let { return it > 0 }
  return when {
    this in setOf("", "yes", "true") ||
      contains("") ||
      (priceTag && contains("")) -> true

    this in setOf("", "", "") ||
      contains("") ||
      (priceTag && contains("")) -> false

    else -> null
  }
}

/**
 * The Nothing return type lets callers place it after an elvis operator.
 */
internal fun invalidArchive(): Nothing = throw IOException("Archived reports do not match the requested scope")

// A response that names an organization must name the requested one.
internal fun JSONObject.verifyArchiveOrganization(organization: String) {
  val scopedOrganization = culinaryText(this, "org_code")
  // An absent org_code passes, so only an explicit mismatch rejects the response.
  if (scopedOrganization != null && scopedOrganization != organization) invalidArchive()
}

internal fun archiveStores(data: JSONObject, organization: String): List<ArchiveStore> {
  data.verifyArchiveOrganization(organization)
  // Holds the store codes seen so far, so a repeated code rejects the response.
  val keys = mutableSetOf<String>()
  val array = data.optJSONArray("stores") ?: invalidPlan()
  if (array.length() > 3000) invalidPlan()

  return buildList {
    for (index in 0 until array.length()) {
      val item = array.optJSONObject(index) ?: invalidPlan()
      val code = culinaryText(item, "code") ?: invalidArchive()
      // The value must parse as a non-negative Int after toString, so JSON 5 passes but 5.0 and
      // "-1" are rejected.
      val count = item.opt("report_count")
        ?.toString()
        ?.toIntOrNull()
        ?.takeIf { it >= 0 }
        ?: invalidArchive()
      if (!keys.add(code)) invalidArchive()
      add(ArchiveStore(code, count))
    }
  }.filterNot { it.code.equals("", ignoreCase = true) }
}

internal fun archivePage(
  data: JSONObject,
  organization: String,
  filters: ArchiveFilters,
  page: Int = 1,
): ArchiveListing {
  data.verifyArchiveOrganization(organization)
  val array = data.optJSONArray("reports") ?: invalidArchive()
  // Total may exceed this page's size but not fall below it, e.g. 3 reports with total 2 is
  // rejected.
  val total = data.opt("total")?.toString()?.toIntOrNull()
    ?.takeIf { it >= array.length() }
    ?: invalidArchive()
  // The page is checked only when echoed, and optInt yields 0 for an unparseable value.
  if (data.has("page") && data.optInt("page") != page) invalidArchive()

  val keys = mutableSetOf<String>()
  val parsedArray = data.optJSONArray("reports") ?: invalidPlan()
  if (parsedArray.length() > 200) invalidPlan()
  val reports = buildList {
    for (index in 0 until parsedArray.length()) {
      val item = parsedArray.optJSONObject(index) ?: invalidPlan()
      val name = culinaryText(item, "file_name")
        ?.takeIf { isArchiveWorkbookName(it) }
        ?: invalidArchive()
      val store = culinaryText(item, "store_code") ?: invalidArchive()
      val date = culinaryText(item, "date") ?: invalidArchive()
      val isoDate = reportIsoDate(date)
      val itemSortDate = culinaryText(item, "date_sort")
      val size = item.opt("file_size")?.toString()?.toLongOrNull()?.takeIf { it >= 0 }
        ?: invalidArchive()
      // File names must be unique within one page.
      if (!keys.add(name)) invalidArchive()
      if (shiftedCulinaryDay(isoDate, 0) == null ||
        (itemSortDate != null && itemSortDate != isoDate)
      ) invalidArchive()
      // Reports outside the requested filters mean the response does not match the request.
      if (filters.store != null && !filters.store.equals(store, true)) invalidArchive()
      // These plain string comparisons follow calendar order only while ISO dates are zero-padded.
      if (filters.from != null && isoDate < filters.from) invalidArchive()
      if (filters.to != null && isoDate > filters.to) invalidArchive()
      add(
        ArchivedReport(
          name = name,
          store = store,
          date = date,
          size = size,
          importedAt = culinaryText(item, "created_at"),
          downloadPath = culinaryText(item, "download_url"),
        ),
      )
    }
  }.filterNot { it.store.equals("", ignoreCase = true) }

  return ArchiveListing(
    reports = reports,
    total = total,
  )
}

internal fun isArchiveWorkbookName(value: String): Boolean {
  // Together with the next check, a name longer than 255 characters or one containing "..",
  // slashes or control characters is refused.
  if (value.length > 255 || !value.endsWith("", ignoreCase = true) || value.contains("..")) return false
  if (value.any { it == '/' || it == '\\' || it.isISOControl() }) return false
  return true
}

internal fun archiveDetails(
  data: JSONObject,
  organization: String,
  report: ArchivedReport,
): ArchivedReportDetails {
  data.verifyArchiveOrganization(organization)
  // Echoed identity is checked only when present: the file name must match exactly, the store code
  // ignoring case.
  culinaryText(data, "file_name")?.let { if (it != report.name) invalidArchive() }
  culinaryText(data, "store_code")?.let { if (!it.equals(report.store, true)) invalidArchive() }
  val headerArray = data.optJSONArray("headers") ?: invalidArchive()
  if (headerArray.length() !in 1..256) invalidArchive()
  val headers = buildList {
    for (index in 0 until headerArray.length()) {
      val header = headerArray.opt(index) as? String ?: invalidArchive()
      if (header.isBlank()) invalidArchive()
      add(header)
    }
  }
  // Rows are read by header key, so duplicate headers would make columns ambiguous.
  if (headers.toSet().size != headers.size) invalidArchive()

  val rowArray = data.optJSONArray("data") ?: invalidPlan()
  if (rowArray.length() > 20000) invalidPlan()
  val rows = buildList {
    for (rowIndex in 0 until rowArray.length()) {
      val object_ = rowArray.optJSONObject(rowIndex) ?: invalidPlan()
      val values = buildList {
        for (header in headers) {
          val raw = object_.opt(header)
          // Each row yields one cell per header in header order, a missing or null cell becomes
          // "", and a nested object or array rejects the response.
          val value = if (raw == null || raw === JSONObject.NULL) "" else {
            if (raw !is String && raw !is Number && raw !is Boolean) invalidArchive()
            raw.toString()
          }
          add(value)
        }
      }
      add(values)
    }
  }

  // total_rows may be larger than the rows returned but never smaller.
  val totalRows = data.opt("total_rows")?.toString()?.toIntOrNull()
    ?.takeIf { it >= rows.size }
    ?: invalidArchive()
  val info = data.optJSONObject("info")
  return ArchivedReportDetails(
    headers = headers,
    rows = rows,
    author = info?.let { culinaryText(it, "created_by") },
    date = info?.let { culinaryText(it, "date") },
    time = info?.let { culinaryText(it, "time") },
    total = totalRows,
  )
}
