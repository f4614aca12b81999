/*
 * Parses directory JSON arrays into executors and stores and formats task dates. Both parsers walk
 * the array in order. They skip non-object rows, rows hidden by visibleInTaskDirectory and rows
 * missing required text, and they keep the first row for each id or code.
 */
@file:JvmName("StoreTaskCreationKt")

package com.bravilia.aa.nativeapp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

const val taskCreationPhotoLimit = 5

/**
 * Formats in the device's default time zone; the default pattern is for display.
 */
fun taskCreationDate(millis: Long, pattern: String = "dd.MM.yyyy HH:mm"): String =
    SimpleDateFormat(pattern, Locale.ROOT).format(Date(millis))

fun JSONArray.taskCreationExecutors(organization: String): List<TaskExecutor> {
    val result = mutableListOf<TaskExecutor>()
    val seen = linkedSetOf<String>()
    for (index in 0 until length()) {
        val row = optJSONObject(index) ?: continue
        if (!row.visibleInTaskDirectory(organization)) continue
        // Only string or numeric ids are accepted
        val id = row.opt("id")?.takeIf { it is String || it is Number }?.let { it.toString().trim() } ?: continue
        val name = row.taskDirectoryText("fullName", "full_name", "name") ?: continue
        // Later rows with the same id are dropped; the store name may be null.
        if (id.isEmpty() || !seen.add(id)) continue
        result += TaskExecutor(id, name, row.taskDirectoryText("storeName", "store_name", "store_title"))
    }
    return result
}

fun JSONArray.taskCreationStores(
    endpoint: String,
    profile: Profile
): List<StoreSnapshot> {
    val result = mutableListOf<StoreSnapshot>()
    val seen = linkedSetOf<String>()
    for (index in 0 until length()) {
        val row = optJSONObject(index) ?: continue
        if (!row.visibleInTaskDirectory(profile.organization)) continue
        val code = row.taskDirectoryText("code") ?: continue
        if (!seen.add(code)) continue
        // The title falls back to the code when it is missing or blank.
        result += StoreSnapshot(
            endpoint = endpoint,
            organization = profile.organization,
            actorId = profile.id,
            code = code,
            title = row.taskDirectoryText("title") ?: code
        )
    }
    return result
}

private fun JSONObject.visibleInTaskDirectory(organization: String): Boolean {
    val active = opt("isActive") ?: opt("is_active")
    // A missing flag counts as active; false, 0 or any other value hides the row.
    if (active != null && active !in listOf(true, 1, "1", "true")) return false
    val orgCodes = listOfNotNull(opt("org_code"), opt("orgCode"))
    // Rows without an org code pass, and a numeric code never equals the string.
    return orgCodes.all { it == organization }
}

/**
 * Returns the first non-blank string value, trimmed; it ignores numbers.
 */
private fun JSONObject.taskDirectoryText(vararg keys: String) = keys
    .firstNotNullOfOrNull { (opt(it) as? String)?.trim()?.ifEmpty { null } }
