/*
 * Reads a login session that is cached in the "FlutterSharedPreferences" store, where every key is
 * prefixed "flutter.". The private readProfile and matchesEndpoint checks gate both read and
 * platformRootLoginHint, so a cached user is used only when it is marked logged in and was stored
 * for this reader's endpoint. AuthApi.parseProfile turns that JSON into a profile. analyticsDates
 * and noSalesReadAccess read keys scoped by organization, and clearForRollback removes the session
 * keys for the same endpoint.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class FlutterSessionReader(
    private val context: Context,
    private val endpoint: String,
    private val api: AuthApi,
) {
    /**
     * The store is fetched again on every access, so each call sees its current contents.
     */
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    fun read(): Session? {
        val snapshot = preferences.all
        val user = snapshot.readProfile() ?: return null
        return try {
            // The snake_case key wins and camelCase is the fallback when it is blank, and both
            // codes are lowercased with Locale.ROOT, so "ACME" and "acme" count as equal.
            val userOrg = user.optString("org_code").ifBlank { user.optString("orgCode") }
                .trim().lowercase(Locale.ROOT)
            val authOrg = (snapshot["flutter.auth_org_code"] as? String).orEmpty()
                .trim().lowercase(Locale.ROOT)
            // The session is rejected only when both codes are present and differ, and an empty
            // code defers to the other one.
            if (userOrg.isNotEmpty() && authOrg.isNotEmpty() && userOrg != authOrg) return null
            val orgCode = when {
                userOrg.isNotBlank() -> userOrg
                else -> authOrg
            }
            if (orgCode.isEmpty()) return null
            // The normalized code is written back into the JSON before parsing, so parseProfile
            // sees the resolved organization.
            user.put("org_code", orgCode)
            val profile = api.parseProfile(user)
            Session(
                profile = profile,
                organizationName = orgCode,
                culinarySession = (snapshot["flutter.culinary_forecast_session"] as? String)
                    ?.takeIf { it.isNotBlank() },
            )
        } catch (_: AuthException) {
            null
        }
    }

    fun platformRootLoginHint(): String? {
        if (OrganizationLock.active) return null
        val snapshot = preferences.all
        // A missing or non-string code gives null here, which never equals "root", so no hint is
        // returned.
        if (!(snapshot["flutter.auth_org_code"] as? String)?.trim().equals("root", ignoreCase = true)) return null
        val user = snapshot.readProfile() ?: return null
        val platformRoot = try {
            api.parseProfile(user, platformSignIn = true)
        } catch (_: AuthException) {
            return null
        }
        // A stored root username, when present, must match the cached profile
        val rootUsername = snapshot["flutter.platform_root_username"]
        // A value that is present but is not a string also fails this check.
        if (rootUsername != null &&
            !(rootUsername as? String)
                ?.trim()
                .equals(platformRoot.username, ignoreCase = true)
        ) return null
        return platformRoot.username
    }

    /**
     * Either date is null when its key is absent or holds a non-string value.
     */
    fun analyticsDates(organization: String): FlutterAnalyticsDates {
        val values = preferences.all
        return FlutterAnalyticsDates(
            values["flutter.org:$organization:table_file_datetime"] as? String,
            values["flutter.org:$organization:last_sync_date"] as? String,
        )
    }

    fun noSalesReadAccess(profile: Profile): NoSalesReadAccess? {
        // The key uses profile.organization, and all parsing and role logic is left to
        // flutterCachedNoSalesAccess.
        val permissions = preferences.all["flutter.org:${profile.organization}:role_permissions_config"]
        return flutterCachedNoSalesAccess(
            permissions as? String,
            profile.permissionsRole,
        )
    }

    private fun Map<String, Any?>.readProfile(): JSONObject? {
        // The flag must be the Boolean true, so a string such as "true" is rejected.
        if (this["flutter.is_logged_in"] != true) return null
        val origin = this["flutter.auth_base_url"] as? String ?: return null
        if (!matchesEndpoint(origin)) return null
        val raw = this["flutter.current_user"] as? String ?: return null
        return try {
            JSONObject(raw)
        } catch (_: JSONException) {
            null
        }
    }

    /**
     * Nothing happens when no base URL is stored or when it belongs to another endpoint. commit
     * writes synchronously and reports failure, which is raised as IOException. The login flag is
     * set to false rather than removed.
     */
    fun clearForRollback() {
        val store = preferences
        val origin = store.all["flutter.auth_base_url"] as? String ?: return
        if (!matchesEndpoint(origin)) return
        if (
            !store.edit()
                .remove("flutter.current_user")
                .remove("flutter.auth_base_url")
                .remove("flutter.auth_org_code")
                .remove("flutter.platform_root_username")
                .remove("flutter.culinary_forecast_session")
                .putBoolean("flutter.is_logged_in", false)
                .commit()
        ) throw IOException("Unable to clear the Flutter session")
    }

    private fun matchesEndpoint(origin: String): Boolean {
        // A blank endpoint never matches any stored origin.
        val current = endpoint.takeIf { it.isNotBlank() } ?: return false
        return origin.trimEnd(*charArrayOf()) == current.trimEnd(*charArrayOf())
    }
}
