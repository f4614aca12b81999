/*
 * Holds a catalog subgroup's state as an immutable value, and its parent links form a chain of
 * earlier subgroups.
 */
package com.bravilia.aa.nativeapp

import java.util.UUID

data class CatalogSubgroup(
    val name: String,
    val highlightedId: String,
    val query: String = "",
    val useNetworkRank: Boolean = false,
    val filters: CatalogFilters = CatalogFilters(),
    val sort: CatalogSort = CatalogSort(),
    val items: List<CatalogSubgroupItem> = emptyList(),
    val loading: Boolean = true,
    val updating: Boolean = false,
    val message: Int? = null,
    val parent: CatalogSubgroup? = null,
    val id: UUID = UUID.randomUUID(),
    val listRevision: Int = 0,
) {
    /**
     * Recurses up the parent chain until it reaches null, so every ancestor's item cards also pass
     * through withoutDailySales, while id stays unchanged.
     */
    fun withoutDailySales(): CatalogSubgroup {
        return copy(
            items = items.map { item ->
                item.copy(card = item.card?.withoutDailySales())
            },
            parent = parent?.withoutDailySales(),
        )
    }
}
