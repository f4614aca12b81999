/*
 * Bundles an optional product, sales rows and historical values for one card.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class ArchiveCheckCard(
  val product: ArchiveHistoryProduct?,
  val sales: ArchiveSalesRows?,
  val historicalValues: JSONObject? = null,
  val showHistoricalReceipt: Boolean = false
)
