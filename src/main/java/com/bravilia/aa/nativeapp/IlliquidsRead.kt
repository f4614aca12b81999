/*
 * Checks strict yyyy-MM-dd days and reads trimmed, non-blank JSON text.
 */
package com.bravilia.aa.nativeapp

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/**
 * The regex runs first because parse alone accepts trailing text after a valid day.
 */
private val illiquidsDay = Regex("""\d{4}-\d{2}-\d{2}""")

internal fun isIlliquidsDay(value: String): Boolean =
    illiquidsDay.matches(value) && SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
        // Non-lenient parsing makes 2023-02-30 fail instead of rolling over to March.
        isLenient = false
    }.let { format ->
        try {
            format.parse(value) != null
        } catch (e: ParseException) {
            false
        }
    }

@JvmName("isIlliquidsDayText")
internal fun String.isIlliquidsDay(): Boolean = isIlliquidsDay(this)

/**
 * Missing keys, JSON null and blank text all give null.
 */
internal fun JSONObject.illiquidsText(key: String): String? =
    opt(key)?.takeUnless { isNull(key) }?.toString()?.trim()?.takeIf { it.isNotEmpty() }
