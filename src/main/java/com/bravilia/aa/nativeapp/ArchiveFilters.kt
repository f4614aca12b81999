package com.bravilia.aa.nativeapp

data class ArchiveFilters(
  val store: String? = null,
  val from: String? = null,
  val to: String? = null
) {
  fun query() = buildString {
    // Always requests page 1 with up to 200 rows; unset filters are left out.
    append("&page=1&per_page=200")
    store?.let { append("&store=").append(it.archiveEncode()) }
    from?.let { append("&date_from=").append(it.archiveDisplayDate().archiveEncode()) }
    to?.let { append("&date_to=").append(it.archiveDisplayDate().archiveEncode()) }
  }
}
