/*
 * Flags for managing or deleting users; both default to false.
 */
package com.bravilia.aa.nativeapp

data class ManagedUserAccess(
    val manage: Boolean = false,
    val delete: Boolean = false,
)
