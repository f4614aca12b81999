package com.bravilia.aa.nativeapp

import org.json.JSONObject

/* Returns null if any row is malformed, belongs to another organization, or ids repeat. */
fun JSONObject.managedUserRoster(organization: String): List<ManagedUser>? {
    if (!matchesOrganization(this, organization, false)) return null
    val users = optJSONArray("users") ?: return null
    // A return inside this builder exits the whole function, so one bad row makes the entire
    // roster null; duplicate ids are rejected afterwards.
    return List(users.length()) { index ->
        val item = users.optJSONObject(index) ?: return null
        if (!matchesOrganization(item, organization, false)) return null
        // A missing isActive or isOnline reads as false.
        ManagedUser(
            item.lockId("id") ?: return null,
            item.storefrontText("username") ?: return null,
            item.storefrontText("fullName") ?: return null,
            item.storefrontText("role") ?: return null,
            item.storefrontText("storeCode"),
            item.storefrontText("storeName"),
            item.optBoolean("isActive"),
            item.optBoolean("isOnline"),
            item.storefrontText("lastSeenAt").messengerTimestamp(),
            item.storefrontText("appVersion"),
        )
    }.takeIf { rows -> rows.map(ManagedUser::id).toSet().size == rows.size }
}
