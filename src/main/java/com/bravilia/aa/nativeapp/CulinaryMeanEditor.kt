/*
 * Holds the editing state for one dish: stores, selected store, decoded board, busy flag and
 * error.
 */
package com.bravilia.aa.nativeapp

internal data class CulinaryMeanEditor(
    val dish: CulinaryDish,
    val store: String?,
    val stores: List<CulinaryDishStore> = emptyList(),
    val board: CulinaryMeanBoard? = null,
    val busy: Boolean = false,
    val needsSession: Boolean = false,
    val error: Int? = null,
)
