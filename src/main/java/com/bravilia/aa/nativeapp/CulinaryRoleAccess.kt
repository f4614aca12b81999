/*
 * Parses the role permission table of a culinary administration response; any malformed entry
 * aborts the whole read through invalidCulinaryAdministration instead of being skipped, and an
 * empty roles array yields an empty list.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class CulinaryRoleAccess(
    val role: String,
    val editable: Boolean,
    val rights: Map<RolePermission, Boolean>,
) {
    companion object {
        @Throws(AuthException::class)
        fun read(data: JSONObject): List<CulinaryRoleAccess> {
            val roles = data.optJSONArray("roles") ?: invalidCulinaryAdministration()
            return List(roles.length()) { index ->
                val data = roles.optJSONObject(index) ?: invalidCulinaryAdministration()
                val role = data.optString("role").takeIf { it in rolePermissionRoles && it != "root" }
                    ?: invalidCulinaryAdministration()
                val permissions = data.optJSONObject("permissions") ?: invalidCulinaryAdministration()
                // editable counts only a JSON boolean true, so the string "true" or a missing key
                // gives false; rights need a Boolean for every culinaryAccessRights name.
                CulinaryRoleAccess(
                    role,
                    data.opt("editable") == true,
                    culinaryAccessRights.associateWith { permission ->
                        permissions.opt(permission.name) as? Boolean ?: invalidCulinaryAdministration()
                    },
                )
            }
        }
    }
}
