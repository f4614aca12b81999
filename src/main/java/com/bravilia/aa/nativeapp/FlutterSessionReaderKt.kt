/*
 * Maps a cached JSON config of role permissions to a no-sales read access level. An unparseable
 * config, or one with no usable value for canViewOtherStores, gives null. A systemAnalyst role
 * borrows the director's values key by key.
 */
@file:JvmName("FlutterSessionReaderKt")

package com.bravilia.aa.nativeapp

import org.json.JSONException
import org.json.JSONObject

/**
 * For {"manager":{"canViewOtherStores":false}}, "manager" gives Assigned. "admin" with the same
 * values gives Network.
 */
internal fun flutterCachedNoSalesAccess(raw: String?, role: String): NoSalesReadAccess? {
    if (raw.isNullOrBlank()) return null
    val source = try {
        JSONObject(raw)
    } catch (_: JSONException) {
        return null
    }
    // Only an explicit false blocks access, so a missing canViewReports passes.
    if (source.permission(role, "canViewReports") == false) return null
    val canViewOthers = source.permission(role, "canViewOtherStores") ?: return null
    return if (canViewOthers || role == "admin") NoSalesReadAccess.Network
    else NoSalesReadAccess.Assigned
}

private fun JSONObject.permissionForRole(role: String, key: String): Boolean? {
    val values = optJSONObject(role) ?: return null
    // When the key is present, any value but the Boolean true counts as false.
    return if (values.has(key)) values.opt(key) == true else null
}

// A systemAnalyst without its own entry falls back to the director's permissions
private fun JSONObject.permission(role: String, key: String): Boolean? {
    val direct = permissionForRole(role, key)
    return when {
        // A direct value wins even when it is false, and the director fallback applies to each
        // missing key.
        direct != null -> direct
        role == "systemAnalyst" -> permissionForRole("director", key)
        else -> null
    }
}
