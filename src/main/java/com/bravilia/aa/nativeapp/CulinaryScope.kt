/*
 * Derives a fixed-length hex key for culinary data from an endpoint and the session's
 * organization, user, role and store, plus the culinary session when asked.
 */
package com.bravilia.aa.nativeapp

import java.security.MessageDigest

// SHA-256 over the length-prefixed scope parts, as lowercase hex.
fun culinaryScope(endpoint: String, session: Session, includeToken: Boolean = false): String {
    val values = listOf(
        endpoint,
        session.profile.organization,
        session.profile.id,
        session.profile.role,
        session.profile.storeCode.orEmpty()
    ).let { if (includeToken) it + session.culinarySession.orEmpty() else it }
    // Length prefixes keep parts apart: "ab","c" joins as 2:ab1:c but "a","bc" as 1:a2:bc.
    val input = values.joinToString("") { "${it.length}:$it" }
    val hash = MessageDigest.getInstance("SHA-256")
        .digest(input.encodeToByteArray())
    return hash.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
