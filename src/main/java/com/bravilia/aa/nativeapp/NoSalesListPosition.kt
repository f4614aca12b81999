/*
 * Pairs an index with an offset, both plain ints with no range checks.
 */
package com.bravilia.aa.nativeapp

internal data class NoSalesListPosition(
    val index: Int,
    val offset: Int
)
