/*
 * Models a lock request's three outcomes: lease held, denied with an optional holder, or offline.
 */
package com.bravilia.aa.nativeapp

internal sealed interface StorefrontLockResult {
    data class Held(val lease: StorefrontEditLease) : StorefrontLockResult
    data class Denied(val lockedBy: String?) : StorefrontLockResult
    data object Offline : StorefrontLockResult
}
