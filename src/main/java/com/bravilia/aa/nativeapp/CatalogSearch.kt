/*
 * Turns a raw query into either a barcode or search tokens, never both; too-short queries yield
 * neither.
 */
package com.bravilia.aa.nativeapp

data class CatalogSearch(val barcode: String?, val tokens: List<String>) {
    companion object {
        private val numericBarcode = Regex("[0-9]{6,}")
        private val whitespace = Regex("\\s+")

        fun parse(query: String): CatalogSearch {
            val value = query.trim()
            // After trimming, a one-character query like "a" gives an empty search.
            if (value.length < 2) return CatalogSearch(null, emptyList())
            // Only six or more digits count as a barcode, so "1234567" matches and "12345" becomes
            // a token.
            if (numericBarcode.matches(value)) return CatalogSearch(value, emptyList())
            // Normalizes the query and splits it into at most 64 distinct non-empty tokens.
            val tokens = value.lowercase()
                .replace(',', '.')
                .replace("%", "")
                .replace("\"", "")
                .replace("'", "")
                .split(whitespace).filter { it.isNotEmpty() }
                .distinct().take(64)
            return CatalogSearch(null, tokens)
        }
    }
}
