/*
 * Decodes culinary control settings from an administration JSON payload and compares them with
 * proposed values. decode reads each CulinaryControlField from the "config" object, falls back to
 * field defaults, and normalizes the text. It builds per-type capture windows, then validates the
 * result through culinaryControlConfig. Any failing step ends in invalidCulinaryAdministration.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal
import org.json.JSONException
import org.json.JSONObject

data class CulinaryControlSettings(
    val version: Long,
    val effective: String?,
    val input: Map<CulinaryControlField, String>,
    val showMeansToUsers: Boolean,
    val customSchedule: Boolean = false,
    val captureWindows: Map<CulinaryCaptureType, CulinaryCaptureWindow> = emptyMap(),
) {
    /**
     * Fields are compared as numbers with compareTo, so "5" and "5.00" are equal. Any candidate or
     * stored value that fails to parse makes the whole match false.
     */
    fun matches(candidate: Map<CulinaryControlField, String>, showMeans: Boolean): Boolean {
        if (showMeansToUsers != showMeans) return false
        return CulinaryControlField.entries.all { field ->
            val proposed: BigDecimal = field.parse(candidate[field] ?: field.default?.toString().orEmpty())
                ?: return@all false
            val original = field.parse(input.getValue(field))
            original != null && original.compareTo(proposed) == 0
        }
    }

    companion object {
        @Throws(AuthException::class, JSONException::class)
        fun decode(data: JSONObject): CulinaryControlSettings {
            val config = data.optJSONObject("config") ?: invalidCulinaryAdministration()
            val input = CulinaryControlField.entries.associateWith { field ->
                val raw = when (val value = config.opt(field.key)) {
                    is Number, is String -> value.toString()
                    // A missing or JSON null value takes the field default. Other types, such as
                    // booleans or objects, are rejected.
                    null, JSONObject.NULL -> field.default?.toString()
                    else -> null
                } ?: invalidCulinaryAdministration()
                val parsed = field.parse(raw) ?: invalidCulinaryAdministration()
                when {
                    // For example, "5.50" is stored as "5.5", and an hour of "7" is stored as
                    // "07".
                    field == CulinaryControlField.Minimum -> parsed.stripTrailingZeros().toPlainString()
                    field.key.endsWith("_hour") || field.key.endsWith("_minute") -> raw.padStart(2, '0')
                    else -> raw
                }
            }
            // Only a JSON boolean true turns this on; the string "true" does not.
            val means = config.opt("show_means_to_users") == true
            // The presence of noon_minute alone turns on per-type capture windows. Without it,
            // captureWindows stays empty.
            val customSchedule = config.has("noon_minute")
            val defaultWindow = CulinaryCaptureWindow(
                input.getValue(CulinaryControlField.CaptureBefore),
                input.getValue(CulinaryControlField.CaptureAfter),
            )
            val rawWindows = config.optJSONObject("capture_windows")
            val captureWindows = if (customSchedule) {
                CulinaryCaptureType.entries.associateWith { type ->
                    val raw = rawWindows?.optJSONObject(type.key)
                    // Each missing before or after value falls back to the window built from
                    // CaptureBefore and CaptureAfter.
                    CulinaryCaptureWindow(
                        raw?.optString("before", null) ?: defaultWindow.before,
                        raw?.optString("after", null) ?: defaultWindow.after,
                    )
                }
            } else {
                emptyMap()
            }
            // Serves only as a validation gate: a null result rejects the payload.
            culinaryControlConfig(input, means, false, customSchedule, captureWindows = captureWindows)
                ?: invalidCulinaryAdministration()
            return CulinaryControlSettings(data.adminVersion(1L), data.adminDate(), input, means, customSchedule, captureWindows)
        }
    }
}
