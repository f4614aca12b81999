/*
 * Builds a lookup from (store, product) pairs to report dates from a JSON payload. Any payload
 * outside the requested scope is rejected with an IOException. read checks the organization, the
 * store filter and the size limits. It normalizes keys through occurrenceKey so that dates finds
 * entries however the caller spaces or cases the store. It keeps only dates in the allowed set.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class ArchiveReportOccurrences private constructor(
	private val indexedDates: Map<Pair<String, String>, Set<String>>,
) {
	/**
	 * Normalizes the arguments the same way read built its keys, so "ABC " and "abc" hit one
	 * entry; an unknown pair gives an empty set.
	 */
	fun dates(store: String, article: String): Set<String> =
		indexedDates[occurrenceKey(store, article)].orEmpty()

	companion object {
		// Rejects payloads for another organization or store and keeps only dates found in [days].
		@Throws(IOException::class, JSONException::class)
		fun read(
			payload: JSONObject,
			organization: String,
			store: String?,
			days: Set<String>,
		): ArchiveReportOccurrences {
			// A payload without org_code is accepted; only a mismatching one fails.
			if (payload.has("org_code") && payload.getString("org_code") != organization) {
				invalidOccurrences()
			}
			val occurrences = payload.getJSONArray("occurrences")
			// Caps work at 100,000 occurrences and, below, 31 dates each; larger input fails the
			// whole read.
			if (occurrences.length() > 100_000) invalidOccurrences()
			val indexedDates = LinkedHashMap<Pair<String, String>, MutableSet<String>>()
			val storeFilter = store?.trim()?.lowercase()
			for (index in 0 until occurrences.length()) {
				val occurrence = occurrences.getJSONObject(index)
				val storeCode = (occurrence.get("store_code") as? String)?.trim()?.takeIf { it.isNotEmpty() }
					?: invalidOccurrences()
				val product = (occurrence.get("product_id") as? String)?.trim()?.takeIf { it.isNotEmpty() }
					?: invalidOccurrences()
				val key = occurrenceKey(storeCode, product)
				// An occurrence from another store fails the whole payload instead of being
				// skipped.
				if (storeFilter != null && key.first != storeFilter) invalidOccurrences()
				val dates = occurrence.getJSONArray("dates")
				if (dates.length() > 31) invalidOccurrences()
				// Repeated pairs merge their dates, and a pair with no allowed date still maps to
				// an empty set.
				val currentDates = indexedDates.getOrPut(key) { LinkedHashSet() }
				for (dateIndex in 0 until dates.length()) {
					// Non-string date entries are skipped silently, unlike bad store or product
					// fields.
					val date = dates.get(dateIndex) as? String ?: continue
					if (date in days) currentDates.add(date)
				}
			}
			return ArchiveReportOccurrences(indexedDates.mapValues { (_, value) -> value.toSet() })
		}
	}
}
