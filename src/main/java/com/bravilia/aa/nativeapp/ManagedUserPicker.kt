/*
 * Tells which of the two managed-user pickers is open: role or store.
 */
package com.bravilia.aa.nativeapp

internal enum class ManagedUserPicker {
    Role,
    Store
}
