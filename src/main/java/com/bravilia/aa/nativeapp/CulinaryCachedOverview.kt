/*
 * Holds a cached overview payload and provides a JSONObject helper that returns trimmed, non-empty
 * string fields.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class CulinaryCachedOverview(
    val scope: String,
    val day: String,
    val store: String,
    val serverTime: Long,
    val payload: String,
    val usedAt: Long,
    val provisionalFrom: String? = null,
)

/**
 * Absent keys, non-string values and blank text all yield null, so "  ab " gives "ab" and "   "
 * gives null.
 */
internal fun JSONObject.culinaryText(key: String): String? =
    (opt(key) as? String)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

@JvmName("culinaryTextOf")
internal fun culinaryText(json: JSONObject, key: String): String? = json.culinaryText(key)
