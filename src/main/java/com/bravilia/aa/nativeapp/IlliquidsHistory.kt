/*
 * Reads and checks illiquids history JSON fields, failing with an IOException on blank, negative
 * or mismatched values.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException

import org.json.JSONObject

/**
 * Gives null for absent, JSON null or whitespace-only values; numbers come back as their text.
 */
internal fun JSONObject.historyText(key: String) = opt(key)
    ?.takeUnless { isNull(key) }
    ?.toString()
    ?.trim()
    ?.takeIf(String::isNotEmpty)

internal fun JSONObject.historyCount(key: String): Int =
    historyText(key)?.toIntOrNull()?.takeIf { it >= 0 }
        ?: invalidIlliquidsHistory()

/**
 * A missing org_code passes; the same object is returned for chaining.
 */
internal fun JSONObject.verifyHistoryOrganization(session: Session): JSONObject {
    val organization = historyText("org_code") ?: return this
    if (organization != session.profile.organization) invalidIlliquidsHistory()
    return this
}

internal fun invalidIlliquidsHistory(): Nothing =
    throw IOException("Illiquids history does not match the requested scope")
