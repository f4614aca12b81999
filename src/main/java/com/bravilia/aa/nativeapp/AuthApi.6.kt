package com.bravilia.aa.nativeapp

import org.json.JSONArray
import org.json.JSONObject

class AuthApi {

    suspend fun managedUserDetails(current: Session, id: String): ManagedUserDraft {
        val body = request(path = managedUserRoute("show", id), session = current) as JSONObject
        // The returned user must be the requested one and belong to the caller's organization.
        if (id != body.lockId("id") ||
            body.storefrontText("org_code")?.let { it != current.profile.organization } == true
        ) invalidResponse()
        val rawFields = body.opt("fieldPermissions")
        val fields = when (rawFields) {
            is JSONObject -> rawFields.keys().asSequence().associateWith { key ->
                val value = rawFields.opt(key)
                when {
                    // Only booleans or the integers 0 and 1 are accepted. Any other value, such as
                    // 2 or "true", rejects the whole response.
                    value == true || value == 1 || value == 1L -> true
                    value == false || value == 0 || value == 0L -> false
                    else -> invalidResponse()
                }
            }
            // An empty JSON array stands for an empty permission map.
            is JSONArray -> {
                if (rawFields.length() != 0) invalidResponse()
                emptyMap()
            }
            // A missing or JSON null field means no permissions are set.
            null, JSONObject.NULL -> emptyMap()
            else -> invalidResponse()
        }
        val prefix = managedUserPrefix(current.profile.organization)
        val displayed = body.storefrontText("username") ?: invalidResponse()
        return ManagedUserDraft(
            username = if (displayed.startsWith(prefix, ignoreCase = true)) {
                displayed.drop(prefix.length)
            } else {
                displayed
            },
            fullName = body.storefrontText("fullName") ?: invalidResponse(),
            email = body.storefrontText("email").orEmpty(),
            role = body.storefrontText("role") ?: invalidResponse(),
            storeCode = body.storefrontText("storeCode"),
            active = body.optBoolean("isActive"),
            fields = managedUserFieldDefaults + fields
        )
    }

    suspend fun managedUserStores(current: Session): List<ManagedUserStore> {
        val body = request(path = "stores/index", session = current) as JSONObject
        val stores = body.optJSONArray("stores") ?: invalidResponse()
        val result = buildList {
            for (index in 0 until stores.length()) {
                val store = stores.optJSONObject(index) ?: invalidResponse()
                add(ManagedUserStore(
                    store.lockId("code") ?: invalidResponse(),
                    store.storefrontText("title") ?: invalidResponse()
                ))
            }
        }
        // Stores with a repeated code are dropped. The first one is kept and list order is
        // preserved.
        val seen = mutableSetOf<String>()
        return result.filter { seen.add(it.code) }
    }

    suspend fun switchOwnRole(current: Session, role: String, storeCode: String?): Session {
        val profile = current.profile
        // Role switching needs a live culinary or chat session. A systemAnalyst may switch only
        // when already root, and a non-root user can never switch to root or systemAnalyst.
        if (!profile.canOpenRolePermissions ||
            profile.isPlatformRoot ||
            role !in rolePermissionRoles ||
            (profile.role != "root" && (profile.role == "systemAnalyst" ||
                role in setOf("root", "systemAnalyst"))) ||
            (current.culinarySession == null && current.chatSession == null)
        ) throw AuthException(AuthFailure.AccessDenied)
        val body = request(
            path = "users/switchOwnRole",
            body = JSONObject().put("role", role).put("storeCode", storeCode ?: JSONObject.NULL),
            session = current,
            method = "PUT",
            expectedCode = 200
        ) as JSONObject
        val user = body.optJSONObject("user") ?: invalidResponse()
        val updated = parseProfile(user)
        // The server must return the same user with exactly the requested role and store.
        if (updated.id != profile.id || updated.username != profile.username ||
            updated.organization != profile.organization ||
            updated.role != role || updated.storeCode != storeCode ||
            updated.adminFlag != true
        ) invalidResponse()
        // Organization name and branding carry over from the current session, while both session
        // tokens come from the response.
        return Session(
            profile = updated,
            organizationName = current.organizationName,
            culinarySession = body.optionalText("culinary_session"),
            branding = current.branding.value,
            chatSession = readSignedChatSession(body),
            storeName = user.storefrontText("storeName")
        )
    }

    suspend fun saveManagedUser(current: Session, id: String?, draft: ManagedUserDraft) {
        val body = request(
            path = if (id == null) "users/create" else managedUserRoute("update", id),
            body = JSONObject()
                .put("username", draft.fullUsername(current.profile.organization))
                .put("fullName", draft.fullName.trim())
                .put("email", draft.email.trim().ifEmpty { null } ?: JSONObject.NULL)
                .put("role", draft.role)
                .put("storeCode", draft.storeCode ?: JSONObject.NULL)
                .put("isActive", draft.active)
                .put("fieldPermissions", JSONObject(draft.fields))
                .also { if (draft.password.isNotEmpty()) it.put("password", draft.password) },
            session = current,
            method = if (id == null) "POST" else "PUT",
            expectedCode = if (id == null) 201 else 200
        ) as JSONObject
        // A create must return some id, and an update must return the same id it was given.
        if (body.lockId("id") == null || id?.let { it != body.lockId("id") } == true) invalidResponse()
    }

    suspend fun deleteManagedUser(current: Session, id: String) {
        // A user cannot delete their own account, and this is refused before any request is sent.
        if (id == current.profile.id) throw AuthException(AuthFailure.AccessDenied)
        request(
            path = managedUserRoute("delete", id),
            session = current,
            allowEmptyResponse = true,
            method = "DELETE",
            expectedCode = 200
        )
    }

    // Only plain ids are accepted so they cannot change the route path.
    private fun managedUserRoute(
        action: String,
        id: String
    ): String {
        if (!id.matches(Regex("[A-Za-z0-9_-]+"))) invalidResponse()
        return "users/$action/$id"
    }

    suspend fun noSalesReadAccess(
        current: Session, requireConfirmation: Boolean = false
    ): NoSalesReadAccess {
        // A fixed access level returns early without fetching role permissions.
        fixedNoSalesReadAccess(current.profile)?.let { return it }
        val role = current.profile.permissionsRole
        val permissions = rolePermissions(current, requireConfirmation)
        val canViewReports = permissions.configuredPermission(role, "canViewReports")
        // An unset canViewOtherStores counts as allowed.
        val canViewOtherStores = permissions.configuredPermission(role, "canViewOtherStores") ?: true
        return when {
            // Only an explicit false denies access. An unset canViewReports falls through to the
            // store checks.
            canViewReports == false ->
                NoSalesReadAccess.Denied
            // An admin keeps network-wide access even when canViewOtherStores is false.
            !canViewOtherStores &&
                role != "admin" -> NoSalesReadAccess.Assigned
            else -> NoSalesReadAccess.Network
        }
    }

}
