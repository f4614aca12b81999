/*
 * Holds catalog filter state as an immutable value: count tallies the active filters, and visible
 * drops filters whose metric is missing from the given set.
 */
package com.bravilia.aa.nativeapp

data class CatalogFilters(
    val term: String = "",
    val onlyInStock: Boolean = false,
    val ranges: Map<CatalogRangeField, CatalogRange> = emptyMap(),
    val facets: Map<CatalogFacet, Set<String>> = emptyMap(),
) {
    /**
     * Blank terms and empty facet sets are not counted; for example, term "a", in-stock on and one
     * non-empty facet give 3.
     */
    val count: Int get() = (if (term.isNotBlank()) 1 else 0) + (if (onlyInStock) 1 else 0) +
        ranges.values.count { it.active } + facets.values.count { it.isNotEmpty() }

    /**
     * Stock ranges are always kept; other ranges need their permission in metrics, and the Status
     * facet needs Status.
     */
    fun visible(metrics: Set<CatalogStoreField>): CatalogFilters = copy(
        ranges = ranges.filter { (field, _) -> field == CatalogRangeField.Stock || field.permission in metrics },
        facets = if (CatalogStoreField.Status in metrics) facets else facets - CatalogFacet.Status,
    )
}
