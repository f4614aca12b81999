/*
 * Bundles a map element with its match, recency, date label and owner, and decides which filters
 * show it.
 */
package com.bravilia.aa.nativeapp

data class StorefrontMapCell(
    val element: StorefrontMapElement,
    val match: StorefrontMapMatch?,
    val recency: StorefrontMapRecency,
    val dateLabel: String?,
    val owner: String?,
) {
    fun matches(filter: StorefrontMapFilter): Boolean = when (filter) {
        StorefrontMapFilter.All -> true
        StorefrontMapFilter.Locked -> owner != null
        StorefrontMapFilter.Attention -> recency == StorefrontMapRecency.Overdue
        // A null match or storefront counts as having no photo.
        StorefrontMapFilter.NoPhoto -> match?.storefront?.hasPhoto != true
    }
}
