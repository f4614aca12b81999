@file:JvmName("StorefrontDirectoryDetailsKt")

package com.bravilia.aa.nativeapp

import org.json.JSONObject

val Profile.canManageStorefronts: Boolean
    get() = role == "root" || role == "director" || role == "systemAnalyst"

/** Splits a `<number> - <name>` listing name into its number and name for
 *  editing. The number is null when none is found, and the whole name is
 *  kept as the name when it does not follow that form. */
fun storefrontNameParts(name: String): Pair<String?, String> {
    // Underscores read as dots, as in StorefrontDirectoryDetails.fromInput.
    val normalized = name.replace('_', '.').trim()
    val number = storefrontNumber.find(normalized)?.groupValues?.get(1)
    // A number without a following dash still leaves the whole name as the title.
    val title = storefrontNameAfterNumber.matchEntire(normalized)?.groupValues?.get(1)?.trim()
        ?: normalized
    return number to title
}

/**
 * Digits, an optional dot or comma part, then optional letters and digits. For "12,3a - Dairy" the
 * number is "12,3a".
 */
private val storefrontNumber = Regex("^\\s*([0-9]+(?:[.,][0-9]+)?[А-Яа-яA-Za-z]*[0-9]*)")
/**
 * A hyphen or en dash must follow the number. "12.3a – Dairy" yields "Dairy".
 */
private val storefrontNameAfterNumber = Regex("^\\s*[0-9]+(?:[.,][0-9]+)?[А-Яа-яA-Za-z]*[0-9]*\\s*[-–]\\s*(.*)$")

const val emptyStorefrontLayout = "{\"sections\":[]}"

fun StorefrontEntry.directoryRow(store: String) = JSONObject()
    .put("id", id)
    .put("store_code", store)
    .put("name", name)
    .put("description", description ?: JSONObject.NULL)
    .put("articles_total", articles)
    .put("faces_total", faces)
    .put("revenue", revenue)
    .put("last_report_user", author)
    .put("last_report_at", recordedAt)
    .put("has_photo", if (hasPhoto) 1 else 0)
    .put("layout", layout)
    .put("sort_order", sortOrder)
    .put("is_manual", if (manual) 1 else 0)
    .put("is_active", 1)

/**
 * A null or blank layout is cached as an empty section list; any other type gives null.
 */
fun JSONObject.storefrontLayoutForCache(): String? =
    when (val value = opt("layout")) {
        JSONObject.NULL -> emptyStorefrontLayout
        is JSONObject -> value.toString()
        is String -> value.ifBlank { emptyStorefrontLayout }
        else -> null
    }
