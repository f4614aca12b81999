/*
 * Enforces an optional organization lock on authentication. When code is empty, every check
 * returns at once. Otherwise, login names and session organizations are trimmed, lowercased and
 * compared against code, and a mismatch throws an AuthException with a specific failure.
 */
package com.bravilia.aa.nativeapp

import java.util.Locale

object OrganizationLock {
    // Empty disables the lock; a non-empty organization code restricts
    // login and session handling to that organization.
    val code: String = ""

    val active: Boolean
        get() = code.isNotEmpty()

    val label: String
        get() = code.uppercase()

    fun validateLogin(username: String) {
        if (!active) return
        val normalized = username.trim().lowercase()
        // The root account is refused outright while the lock is on, whatever its prefix.
        if (normalized == "root") {
            throw AuthException(AuthFailure.OrganizationRootRestricted)
        }
        // With code "xy", " XY_bob" passes after normalizing, while "xy" or "bob" is rejected.
        if (!normalized.startsWith("${code}_")) {
            throw AuthException(AuthFailure.OrganizationLoginRestricted)
        }
    }

    fun validateSession(organization: String) {
        if (!active) return
        if (organization.trim().lowercase() != code) {
            throw AuthException(AuthFailure.OrganizationSessionRestricted)
        }
    }
}
