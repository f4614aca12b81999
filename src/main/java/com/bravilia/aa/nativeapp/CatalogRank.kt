/*
 * Pairs a place with the total it is counted against.
 */
package com.bravilia.aa.nativeapp

data class CatalogRank(val place: Int, val total: Int)
