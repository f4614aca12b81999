/*
 * Reads loosely typed task fields from JSON. taskText and taskList turn strings or numbers into
 * trimmed text. taskWireList accepts several list encodings. taskDate tries timestamp patterns in
 * turn and accepts the first one that consumes the whole input.
 */
@file:JvmName("StoreTasksReadKt")

package com.bravilia.aa.nativeapp

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null for missing, blank, boolean, object or JSON-null values.
 */
internal fun JSONObject.taskText(key: String): String? =
    opt(key).taskString()?.takeIf(String::isNotEmpty)

// Only strings and numbers count as text values.
private fun Any?.taskString(): String? =
    if (this is String || this is Number) toString().trim() else null

internal fun JSONObject.taskList(
    key: String,
    alternate: String? = null,
    keepEmpty: Boolean = false,
): List<String> {
    // For example, "a, ,b" gives [a, b], or [a, "", b] when keepEmpty is set.
    val values = taskWireList(opt(key), keepEmpty)
    return values.ifEmpty {
        // The alternate key is read only when the primary key yields nothing, and it adds at most
        // one value.
        listOfNotNull(alternate?.let { taskText(it) })
    }
}

// Accepts a JSON array, a JSON array encoded as a string, a comma-separated string or a single value.
internal fun taskWireList(value: Any?, keepEmpty: Boolean = false): List<String> {
    val values = when (value) {
        is JSONArray -> (0 until value.length()).map { value.opt(it).taskString() ?: "" }
        is String -> value.trim().let { text ->
            if (text.startsWith("[")) {
                // A string starting with "[" is parsed as a JSON array, and malformed text throws
                // JSONException to the caller.
                return taskWireList(JSONArray(text), keepEmpty)
            } else text.split(',').map(String::trim)
        }
        else -> listOfNotNull(value.taskString())
    }
    if (keepEmpty) return values
    return values.filter { it.isNotEmpty() }
}

internal fun taskDate(value: String): Long? {
    // A space at index 10 between the date and the time is changed to T, so that text matches the
    // T patterns.
    val normalized = if (value.length > 10 && value[10] == ' ') value.replaceRange(10, 11, "T") else value
    val formats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
    )
    for (pattern in formats) {
        val parser = SimpleDateFormat(pattern, Locale.ROOT).apply {
            isLenient = false
            // The zone applies only to patterns without an offset; the XXX patterns take the
            // offset written in the text.
            timeZone = TimeZone.getTimeZone("Europe/Moscow")
        }
        val position = ParsePosition(0)
        val parsed = parser.parse(normalized, position)
        // Requiring the whole string to be consumed stops the date-only pattern from accepting
        // just the first ten characters of a longer timestamp.
        if (parsed != null && position.index == normalized.length) return parsed.time
    }
    return null
}
