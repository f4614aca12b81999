/*
 * Holds an immutable table of boolean permissions per role, filled from a JSON payload with
 * per-role defaults. Edits return new instances, so an original snapshot, a locally edited copy
 * and a confirmed copy can coexist. rebasedOn merges local edits onto confirmed values, and
 * changesSince turns the edits into a JSON diff.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

class RolePermissions private constructor(
    private val data: Map<String, Map<RolePermission, Boolean>>
) {
    /**
     * Each role in rolePermissionRoles gets every RolePermission entry, so a null payload yields
     * all defaults.
     */
    constructor(payload: JSONObject?) : this(
        mutableMapOf<String, Map<RolePermission, Boolean>>().also { map ->
            rolePermissionRoles.forEach { role ->
                map[role] = RolePermission.entries.associateWith { field ->
                    // Accepts booleans or 0/1 numbers; anything else falls back to the role's default
                    val current = payload?.optJSONObject(role)?.opt(field.name)
                    if (current == true || current == 1 || current == 1L) true
                    else if (current == false || current == 0 || current == 0L) false
                    else field.defaultFor(role)
                }
            }
        }
    )

    fun get(role: String, field: RolePermission): Boolean = data[role]?.get(field) ?: field.defaultFor(role)

    fun change(role: String, field: RolePermission, enabled: Boolean): RolePermissions {
        // getValue throws for a role missing from data; the map additions build copies and leave
        // this instance unchanged.
        val currentRole = data.getValue(role)
        return RolePermissions(data + (role to (currentRole + (field to enabled))))
    }

    // Starts from the confirmed values and keeps every local edit made relative to the original
    fun rebasedOn(original: RolePermissions, confirmed: RolePermissions): RolePermissions = RolePermissions(
        confirmed.data.mapValues { (role, copy) ->
            copy.mapValues { (field, local) ->
                val current = get(role, field)
                // If original is false and this copy is true, true survives; an unedited field
                // takes the confirmed value.
                if (current != original.get(role, field)) current else local
            }
        }
    )

    fun changesSince(original: RolePermissions): JSONObject {
        val out = JSONObject()
        data.forEach { (role, fields) ->
            val roleChanges = JSONObject()
            fields.forEach { (field, value) ->
                if (canWriteRolePermission(role, field) && value != original.get(role, field)) {
                    roleChanges.put(field.name, value)
                }
            }
            // Roles without edits are omitted, so an unchanged table yields an empty object.
            if (roleChanges.length() > 0) out.put(role, roleChanges)
        }
        return out
    }
}
