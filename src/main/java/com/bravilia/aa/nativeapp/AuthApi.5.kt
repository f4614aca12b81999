package com.bravilia.aa.nativeapp

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AuthApi {
    suspend fun culinaryAssortment(current: Session, body: JSONObject? = null): CulinaryAssortmentBoard {
        // Reading needs edit permission. Sending a body also needs configuration management
        // rights.
        if (!current.culinaryAccess.value.canEdit(RolePermission.canEditCulinaryAssortment) || body != null && !canManageCulinaryConfiguration(current)) throw AuthException(AuthFailure.AccessDenied)
        return CulinaryAssortmentBoard.decode(request("culinary/assortment", body, current, 4194304))
    }

    suspend fun culinaryDailyReport(current: Session, day: String): CulinaryDailyReport {
        if (!current.profile.isOrganizationRoot) throw AuthException(AuthFailure.AccessDenied)
        if (current.culinarySession.isNullOrBlank()) throw AuthException(AuthFailure.InvalidCredentials)
        val route = "culinary/dailyReport&report_date=${URLEncoder.encode(day, "UTF-8")}"
        val response = request(route, null, current, 8388608)
        return try {
            CulinaryDailyReport.parse(response, day)
        } catch (_: JSONException) {
            invalidResponse()
        }
    }

    suspend fun culinaryPreorders(current: Session, day: String) =
        request("culinary/preorders&report_date=${URLEncoder.encode(day, "UTF-8")}", null, current, 8388608)

    suspend fun archivePermissions(current: Session) = request("rolePermissions/index", current = current)

    suspend fun readRolePermissions(current: Session): RolePermissions {
        if (!current.profile.canOpenRolePermissions) throw AuthException(AuthFailure.AccessDenied)
        val response = archivePermissions(current)
        val scope = response.storefrontText("org_code")
        // A missing org_code is accepted. Only a different organization is refused.
        if (scope != null && scope != current.profile.organization) throw AuthException(AuthFailure.AccessDenied)
        return when (val configuration = response.opt("permissions")) {
            is JSONObject -> RolePermissions(configuration)
            is JSONArray -> if (configuration.length() == 0) RolePermissions(null) else invalidResponse()
            else -> invalidResponse()
        }
    }

    suspend fun writeRolePermissions(current: Session, changes: JSONObject) {
        if (!current.profile.canEditRolePermissions) throw AuthException(AuthFailure.AccessDenied)
        var count = 0
        // Every role needs a non-empty object of known permission names mapped to Booleans.
        // Otherwise nothing is sent.
        for (role in changes.keys()) {
            val rolePermissions = changes.optJSONObject(role) ?: invalidResponse()
            if (rolePermissions.length() == 0) invalidResponse()
            for (name in rolePermissions.keys()) {
                val permission = RolePermission.entries.firstOrNull { it.name == name } ?: invalidResponse()
                // A field this session may not edit is denied rather than treated as malformed.
                if (!current.canEditRoleField(permission)) throw AuthException(AuthFailure.AccessDenied)
                if (!canWriteRolePermission(role, permission) || rolePermissions.opt(name) !is Boolean) invalidResponse()
                count += 1
            }
        }
        // An empty change set is rejected before any request.
        if (count == 0) invalidResponse()
        val response = request("rolePermissions/update", JSONObject().put("permissions", changes), current, method = "PUT")
        // The server must report exactly the number of fields validated above. The value may come
        // back as Int or Long, so both are accepted.
        if (response.opt("updatedCount") !in listOf(count, count.toLong())) invalidResponse()
    }

    suspend fun canViewOtherStores(current: Session): Boolean {
        val role = current.profile.permissionsRole
        val fallback = role == "root" || current.profile.canViewArchiveByDefault
        // A configured value always wins. The role default applies only when none is set.
        return rolePermissions(current).configuredPermission(role, "canViewOtherStores") ?: fallback
    }

    suspend fun managedUserAccess(current: Session): ManagedUserAccess {
        val role = current.profile.permissionsRole
        val defaults = current.profile.managedUserAccessDefaults
        val configuration = rolePermissions(current)
        return ManagedUserAccess(
            manage = configuration.configuredPermission(role, "canManageUsers") ?: defaults.manage,
            delete = configuration.configuredPermission(role, "canDeleteUsers") ?: defaults.delete,
        )
    }

    suspend fun managedUsers(current: Session): List<ManagedUser> {
        val response = request("users/index", null, current, 8388608)
        if (!response.matchesOrganization(current.profile.organization, false)) throw AuthException(AuthFailure.AccessDenied)
        return response.managedUserRoster(current.profile.organization) ?: invalidResponse()
    }

}
