package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The literal label is not taken from resources, so the locale does not change it.
 */
internal val RolePermissionsScreenRetryText: @Composable RowScope.() -> Unit = {
    Text("Повторить")
}

val rolePermissionRoles = listOf(
  "root", "director", "manager", "admin", "seller", "warehouse", "accountant", "categoryManager", "chef", "sousChef", "systemAnalyst",
)

/**
 * Open access uses adminFlag when present and falls back to the role only when it is null; chef,
 * sousChef and sous_chef are always refused, even with adminFlag true.
 */
val Profile.canOpenRolePermissions
  get() = (adminFlag ?: (role in setOf("root", "admin"))) && role !in setOf("chef", "sousChef", "sous_chef")

/**
 * Editing needs open access plus one of three roles, so an admin can view the screen but not edit
 * it.
 */
val Profile.canEditRolePermissions
  get() = canOpenRolePermissions && role in setOf("root", "director", "systemAnalyst")

/**
 * Culinary fields also need an organization-root profile and a non-blank culinarySession; other
 * fields need only edit rights.
 */
fun Session.canEditRoleField(field: RolePermission) =
  profile.canEditRolePermissions &&
    (!field.isCulinary || (profile.isOrganizationRoot && !culinarySession.isNullOrBlank()))

/**
 * Decides per shown role, not per user. Rows of root, chef and sousChef are read-only for every
 * field, and roles outside rolePermissionRoles are refused.
 */
fun canWriteRolePermission(role: String, field: RolePermission) =
  role in rolePermissionRoles &&
    role !in setOf("root", "chef", "sousChef") &&
    field.writable
