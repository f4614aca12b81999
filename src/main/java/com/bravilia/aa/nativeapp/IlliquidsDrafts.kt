/*
 * Checks that a photo path is one stored for this org and store/article/day: the expected prefix
 * is rebuilt from a SHA-256 key of those fields, and then the rest is validated.
 */
package com.bravilia.aa.nativeapp

import java.security.MessageDigest
import java.util.Locale

fun illiquidsPhotoMatches(org: String, store: String, article: String, day: String, path: String): Boolean {
    if (!Regex("[A-Za-z0-9_-]{1,64}").matches(org) || !isIlliquidsDay(day)) return false
    // SHA-256 of "store|article|day" as lowercase hex
    val digest = MessageDigest.getInstance("SHA-256").digest("$store|$article|$day".encodeToByteArray())
    val key = digest.joinToString("") { String.format(Locale.ROOT, "%02x", it.toInt() and 0xff) }
    val prefix = "/uploads/illiquids/$org/${key}_"
    val filename = path.removePrefix(prefix)
    // removePrefix returns the path unchanged when the prefix is absent, so startsWith is still
    // needed; the name must be 32 lowercase hex characters plus ".webp".
    return path.startsWith(prefix) && Regex("[a-f0-9]{32}\\.webp").matches(filename)
}

const val ILLIQUIDS_CUSTOM_AVAILABILITY = -1
