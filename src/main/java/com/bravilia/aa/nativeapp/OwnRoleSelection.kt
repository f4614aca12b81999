/*
 * Holds state for choosing one's own role and optional store, with the loaded store list and flags
 * for loading, saving, failure and reset.
 */
package com.bravilia.aa.nativeapp

data class OwnRoleSelection(
    val role: String,
    val store: String?,
    val stores: List<OwnRoleStore> = emptyList(),
    val loading: Boolean = false,
    val saving: Boolean = false,
    val message: String? = null,
    val showReset: Boolean = false,
    val storesFailed: Boolean = false,
)
