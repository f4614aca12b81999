/*
 * Holds optional organization branding values and converts them to and from a flat JSON object
 * keyed by dotted branding names. Text fields are trimmed, and blank text is treated as absent.
 * Colors travel as eight-digit hex strings and are held as Long values. parse returns null when no
 * field has a usable value, and decode also turns null input or malformed JSON into null.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONException
import org.json.JSONObject

data class OrganizationBranding(
    val appName: String?,
    val chainTitle: String?,
    val primary: Long?,
    val accent: Long?,
    val subtitle: String?,
    val background: Long?
) {
    /**
     * Colors are written as lowercase hex left-padded to eight digits, which color() reads back:
     * 0xFF336699 becomes "ff336699". JSONObject.put removes the key when the value is null, so
     * absent fields are omitted from the output.
     */
    fun encoded(): String = JSONObject()
        .put("branding.app_name", appName)
        .put("branding.chain_title", chainTitle)
        .put("branding.primary_color", primary?.toString(16)?.padStart(8, '0'))
        .put("branding.accent_color", accent?.toString(16)?.padStart(8, '0'))
        .put("branding.subtitle", subtitle)
        .put("branding.background_color", background?.toString(16)?.padStart(8, '0'))
        .toString()

    companion object {
        // A value that is not a string, or that is empty after trimming, counts as absent.
        private fun JSONObject.text(key: String): String? =
            (opt(key) as? String)?.trim()?.takeIf { it.isNotEmpty() }

        private fun JSONObject.color(key: String): Long? {
            val hex = text(key)?.removePrefix("#") ?: return null
            // Six-digit colors get an opaque alpha channel
            val value = when (hex.length) {
                6 -> "ff$hex"
                8 -> hex
                else -> return null
            }
            // Rejects any character that is not a hex digit before parsing, so "ff33669z" gives
            // null. This also blocks a sign that toLongOrNull would otherwise accept. Eight hex
            // digits always fit in a positive Long.
            return value.takeIf { current -> current.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' } }
                ?.toLongOrNull(16)
        }

        fun parse(data: JSONObject): OrganizationBranding? {
            val branding = OrganizationBranding(
                appName = data.text("branding.app_name"),
                chainTitle = data.text("branding.chain_title"),
                primary = data.color("branding.primary_color"),
                accent = data.color("branding.accent_color"),
                subtitle = data.text("branding.subtitle"),
                background = data.color("branding.background_color")
            )
            // Yields null when every field is null, so a JSON object without any usable branding
            // key produces no branding.
            return branding.takeIf {
                listOf(
                    it.appName,
                    it.chainTitle,
                    it.primary,
                    it.accent,
                    it.subtitle,
                    it.background
                ).any { value -> value != null }
            }
        }

        // A null input, or a string that is not a valid JSON object, gives null instead of an
        // exception.
        fun decode(text: String?): OrganizationBranding? {
            if (text == null) return null
            return try {
                parse(JSONObject(text))
            } catch (_: JSONException) {
                null
            }
        }
    }
}
