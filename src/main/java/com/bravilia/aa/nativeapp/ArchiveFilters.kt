/*
 * Builds a query suffix that always asks for page 1 with 200 per page, and adds only the store and
 * date filters that are non-null.
 */
package com.bravilia.aa.nativeapp

data class ArchiveFilters(
  val store: String? = null,
  val from: String? = null,
  val to: String? = null
) {
  fun query() = buildString {
    append("&page=1&per_page=200")
    store?.let { append("&store=").append(archiveEncode(it)) }
    from?.let { append("&date_from=").append(archiveEncode(archiveDisplayDate(it))) }
    to?.let { append("&date_to=").append(archiveEncode(archiveDisplayDate(it))) }
  }
}
