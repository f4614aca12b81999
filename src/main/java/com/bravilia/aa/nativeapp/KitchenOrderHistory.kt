/*
 * Holds a titled revision list where rows and error both default to null.
 */
package com.bravilia.aa.nativeapp

internal data class KitchenOrderHistory(
    val title: String,
    val rows: List<KitchenOrderRevision>? = null,
    val error: Int? = null,
)
