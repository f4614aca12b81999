/*
 * Ties a product id and store to an optional ssr value.
 */
package com.bravilia.aa.nativeapp

data class CatalogRankRate(val productId: String, val store: String, val ssr: Double?)
