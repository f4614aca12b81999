/*
 * Pairs the unedited organization with an editable title and active flag, plus loading, saving,
 * error, conflict and settings state.
 */
package com.bravilia.aa.nativeapp

data class PlatformOrganizationEditor(
    val original: PlatformOrganization,
    val title: String,
    val active: Boolean,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val error: String? = null,
    val conflicting: Boolean = false,
    val snapshot: PlatformOrganizationSettings? = null,
    val settings: Map<String, String> = emptyMap(),
)
