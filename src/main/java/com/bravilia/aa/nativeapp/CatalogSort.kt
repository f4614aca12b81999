/*
 * Holds the chosen sort field and direction, which default to Ssr descending.
 */
package com.bravilia.aa.nativeapp

data class CatalogSort(val field: CatalogSortField = CatalogSortField.Ssr, val descending: Boolean = true)
