package com.bravilia.aa.nativeapp

import org.json.JSONArray
import org.json.JSONObject

class AuthApi {
    suspend fun illiquidsRights(current: Session): IlliquidsRights {
        val profile = current.profile
        val role = profile.permissionsRole
        val configured = rolePermissions(current)
        // A configured value wins. Otherwise only root, or a profile with archive viewing by
        // default, may view other stores.
        val canViewOtherStores = configured.configuredPermission(
            role,
            "canViewOtherStores",
        ) ?: (role == "root" || profile.canViewArchiveByDefault)
        val managerRole = role in setOf("root", "director", "systemAnalyst", "manager", "admin", "seller", "warehouse")
        // admin can always view the archive, whatever canViewOtherStores resolves to.
        val canViewArchive = canViewOtherStores || role == "admin"
        val canExecuteNoSales = configured.configuredPermission(
            role,
            "canExecuteNoSales",
        ) ?: managerRole
        // Editing requires canExecuteNoSales, even when canEditOwnStore is configured true.
        val canEditOwnStore = canExecuteNoSales && (configured.configuredPermission(
            role,
            "canEditOwnStore",
        ) ?: managerRole)
        return IlliquidsRights(
            canViewArchive,
            canEditOwnStore,
        )
    }

    suspend fun loadCulinaryAccess(current: Session): CulinaryAccess {
        val profile = current.profile
        if (profile.isOrganizationRoot || profile.isPlatformRoot) {
            return CulinaryAccess.rootDefaults(profile.isOrganizationRoot)
        }
        // No permissions request is made without a culinary session.
        if (current.culinarySession.isNullOrBlank()) {
            return CulinaryAccess.rootDefaults(profile.isOrganizationRoot)
        }
        val permissions = rolePermissions(current)
        // This is null when nothing is configured or the role has no entry, so every permission
        // falls back to defaultFor.
        val role = permissions?.optJSONObject(profile.permissionsRole)
        fun allowed(permission: RolePermission): Boolean {
            val value = role?.opt(permission.name)
            return when (value) {
                // Only booleans and integer 1/0 count as settings. Strings such as "1" fall
                // through to the role default.
                true, 1, 1L -> true
                false, 0, 0L -> false
                else -> permission.defaultFor(profile.permissionsRole)
            }
        }
        return CulinaryAccess(
            allowed(RolePermission.canManageCulinarySettings),
            allowed(RolePermission.canViewCulinaryDishes),
            allowed(RolePermission.canViewCulinaryTrial),
            allowed(RolePermission.canEditCulinaryShipment),
            culinarySettingsSections
                .filterTo(linkedSetOf()) { section -> allowed(section) },
        )
    }

    /**
     * Loads the permissions object of the session's organization. Returns null when no
     * permissions are configured, or when access is denied and no confirmation is required.
     */
    private suspend fun rolePermissions(current: Session, requireConfirmation: Boolean = false): JSONObject? {
        val response = try {
            archivePermissions(current)
        } catch (error: AuthException) {
            // A denial becomes null only when no confirmation is requested. Callers here rely on
            // the default, so a denial yields role defaults instead of an error.
            if (error.reason == AuthFailure.AccessDenied && !requireConfirmation) return null
            throw error
        }
        val responseOrg = response.storefrontText("org_code")
        // A response naming another organization is rejected as a denial. A response without
        // org_code is accepted.
        if (responseOrg != null && responseOrg != current.profile.organization) {
            throw AuthException(AuthFailure.AccessDenied)
        }
        // An empty array counts as no configured permissions. A non-empty array or any non-object
        // value is an invalid response.
        val role = when (val value = response.opt("permissions")) {
            is JSONArray -> if (value.length() == 0) null else invalidResponse()
            is JSONObject -> value
            else -> invalidResponse()
        }
        return role
    }

    private fun JSONObject?.configuredPermissionApplies(key: String, role: String?): Boolean? {
        val value = this?.optJSONObject(role)?.opt(key)
        return when (value) {
            // Null means the key is unset or holds a value of another type, so the caller may fall
            // back.
            true, 1, 1L -> true
            false, 0, 0L -> false
            else -> null
        }
    }

    // A systemAnalyst without its own setting falls back to the director's setting.
    private fun JSONObject?.configuredPermission(role: String?, key: String): Boolean? =
        configuredPermissionApplies(key, role) ?: run {
            if (role == "systemAnalyst") {
                configuredPermissionApplies(key, "director")
            } else {
                null
            }
        }

    suspend fun archiveStores(current: Session): JSONObject =
        request("archive/stores", null, current)

    suspend fun archiveList(current: Session, filters: ArchiveFilters): JSONObject =
        request(
            "archive/list${filters.query()}",
            null,
            current,
            4194304,
        )

    suspend fun archiveDates(current: Session): JSONObject =
        request("archive/dates", null, current, 4194304)

    suspend fun archiveReportOccurrences(
        current: Session,
        from: String,
        through: String,
        store: String?,
    ): JSONObject {
        val part = "date_from=${archiveEncode(from)}&date_to=${archiveEncode(through)}"
            .plus(store?.let { "&store_code=${archiveEncode(it)}" }.orEmpty())
        return request(
            "reportdates/list&$part",
            null,
            current,
            8388608,
        )
    }

    suspend fun archiveReportPosition(
        current: Session,
        kind: String,
        day: String,
        store: String,
        article: String,
    ): JSONObject? {
        val encodedDay = archiveEncode(day)
        val path = "reportdates/list&report_kind=$kind&report_date=$encodedDay&date_from=$encodedDay" +
            "&date_to=$encodedDay&store_code=${
                archiveEncode(store)
            }&product_id=${
                archiveEncode(article)
            }"
        val response = try {
            request(
                path,
                null,
                current,
                8388608,
            )
        } catch (error: AuthException) {
            // Only an invalid response is reported as no position. Other failures propagate.
            if (error.reason == AuthFailure.InvalidResponse) {
                return null
            } else {
                throw error
            }
        }
        // A missing position yields null, while an explicit null position returns the response
        // unchecked.
        if (!response.has("position")) {
            return null
        }
        if (!response.isNull("position")) {
            val position = response.optJSONObject("position") ?: invalidResponse()
            // The returned position must belong to the requested product, day, store and organization.
            if (position.opt("product_id") != article ||
                position.opt("report_date") != day ||
                !position.optString("store_code").equals(store, ignoreCase = true) ||
                position.has("org_code") && position.opt("org_code") != current.profile.organization
            ) {
                invalidResponse()
            }
        }
        return response
    }

    suspend fun archiveReportsPage(
        current: Session,
        from: String,
        to: String,
        page: Int,
        store: String? = null,
    ): JSONObject {
        val range = "&date_from=${archiveEncode(from)}&date_to=${archiveEncode(to)}"
        val storePart = store?.let { "&store=${archiveEncode(it)}" }
        return request(
            "archive/list&page=$page&per_page=100$range${storePart.orEmpty()}",
            null,
            current,
            4194304,
        )
    }

    suspend fun archiveDetails(current: Session, file: String): JSONObject =
        request("archive/view&file=${archiveEncode(file)}", null, current, 25165824)

    suspend fun archiveProductPhotos(current: Session, article: String): JSONObject =
        request("archive/searchByArticle&article=${archiveEncode(article)}", null, current, 4194304)

    suspend fun archiveProductRows(current: Session, article: String, store: String?): JSONObject {
        val storePart = store?.let { "&store=${archiveEncode(it)}" }.orEmpty()
        return request(
            "archive/searchRows&article=${archiveEncode(article)}$storePart",
            null,
            current,
            4194304,
        )
    }

}
