package com.bravilia.aa.nativeapp

// Role policy of the session model.

internal val catalogRoles = setOf("director", "systemAnalyst", "manager", "accountant", "categoryManager")

internal val storeRoles = setOf("admin", "seller", "warehouse")

internal val salesDynamicsLogins = setOf("demo_sales_one", "demo_sales_two", "demo_sales_three")

/**
 * Needs a non-blank culinary session. Platform root is refused even when it is also organization
 * root.
 */
val Session.canManageCulinaryAccess: Boolean
    get() = !culinarySession.isNullOrBlank() &&
            !profile.isPlatformRoot() &&
            (profile.isOrganizationRoot() || profile.role == "systemAnalyst")
