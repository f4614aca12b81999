/*
 * Holds a signed-in user's profile and derives access flags from its organization, role, username,
 * id and store code. permissionsRole folds role aliases together. Several flags test that folded
 * role against the shared catalogRoles and storeRoles sets below.
 */
package com.bravilia.aa.nativeapp

import java.util.Locale

data class Profile(
    val id: String,
    val username: String,
    val fullName: String,
    val organization: String,
    val storeCode: String?,
    val role: String,
    val adminFlag: Boolean? = null,
    val avatar: String? = null,
) {
    /**
     * The id suffix after root_ must parse to a positive Long. root_7 passes, while root_0 and
     * root_x both become 0 and fail.
     */
    val isPlatformRoot: Boolean
        get() = organization == "root" &&
            role == "root" &&
            username.equals("root", ignoreCase = true) &&
            id.startsWith("root_") &&
            (id.removePrefix("root_").toLongOrNull() ?: 0L) > 0L &&
            storeCode == null

    val isOrganizationRoot: Boolean
        get() = role == "root" && organization != "root" && organization != "master"

    /**
     * Maps the three chef spellings to manager so they get catalog-role rights. Every other role
     * passes through unchanged.
     */
    val permissionsRole: String
        get() = when (role) {
            "sous_chef", "chef", "sousChef" -> "manager"
            else -> role
        }

    val canOpenWarehouse: Boolean
        get() = isOrganizationRoot || permissionsRole in catalogRoles || permissionsRole in storeRoles

    /**
     * Store roles can search only with a non-blank store code. For example, a seller whose
     * storeCode is a single space gets false.
     */
    val canSearch: Boolean
        get() = isOrganizationRoot ||
            permissionsRole in catalogRoles ||
            (permissionsRole in storeRoles && !storeCode.isNullOrBlank())

    val canOpenAnalytics: Boolean
        get() = canSearch || isOrganizationRoot || isPlatformRoot

    val canViewOtherStoresNoSales: Boolean
        get() = isOrganizationRoot || permissionsRole in catalogRoles || permissionsRole == "admin"

    val canViewArchiveByDefault: Boolean
        get() = isOrganizationRoot || permissionsRole in catalogRoles

    val canViewSalesDynamics: Boolean
        get() = organization.trim().equals("nash", ignoreCase = true) &&
            username.trim().lowercase(Locale.ROOT) in salesDynamicsLogins

    /**
     * Returns null for catalog roles. Otherwise it returns the profile's own store code, which may
     * itself be null.
     */
    val catalogStore: String?
        get() = storeCode.takeUnless { permissionsRole in catalogRoles }
}

// Role policy of the session model.

internal val catalogRoles = setOf("director", "systemAnalyst", "manager", "accountant", "categoryManager")

internal val storeRoles = setOf("admin", "seller", "warehouse")

internal val salesDynamicsLogins = setOf("demo_sales_one", "demo_sales_two", "demo_sales_three")
