/*
 * Holds one managed-user editor's state: the optional draft, the stores to choose from, a saving
 * flag and an error.
 */
package com.bravilia.aa.nativeapp

data class ManagedUserEditorState(
    val id: String?,
    val draft: ManagedUserDraft? = null,
    val stores: List<ManagedUserStore> = emptyList(),
    val saving: Boolean = false,
    val error: String? = null
)
