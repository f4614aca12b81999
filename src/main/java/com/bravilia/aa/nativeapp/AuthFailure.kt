/*
 * Reasons an AuthException can carry, from bad credentials and denied access to organization-level
 * restrictions.
 */
package com.bravilia.aa.nativeapp

enum class AuthFailure {
    InvalidCredentials,
    AccessDenied,
    InvalidResponse,
    Unavailable,
    UnsupportedAccount,
    Conflict,
    ConfirmCulinaryStock,
    PreorderRejected,
    OrganizationLoginRestricted,
    OrganizationRootRestricted,
    OrganizationSessionRestricted,
}
