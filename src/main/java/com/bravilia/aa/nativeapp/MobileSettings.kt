/*
 * Supports the app's settings with a composition local that holds a flat map from setting id to
 * value, two accent palettes merged into one list, and tables that pair setting ids with other
 * preference keys. It also has helpers that turn Flutter-stored values back into numbers and write
 * typed values into a SharedPreferences editor. A JSON category object is parsed top-down:
 * readCategory walks its sections and hands each item object to readSetting, using read for every
 * array. artDarkTheme is the shown consumer of the settings map, deciding dark mode from it.
 */
package com.bravilia.aa.nativeapp

import android.content.SharedPreferences
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import org.json.JSONArray
import org.json.JSONObject

/**
 * Defaults to an empty map, so a composable read outside any provider sees no settings and falls
 * back to its own defaults.
 */
val LocalMobileSettings = staticCompositionLocalOf<Map<String, Any?>> { emptyMap() }

const val ScannerDurationSetting = "scanner_duration"
const val ScannerOverlaySetting = "scanner_overlay_opacity"

/**
 * Strings that start with this prefix carry a number as text after it, and decodeFlutterValue
 * strips it.
 */
private const val FlutterDoublePrefix = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu"
private const val FlutterThemeAccentPreference = "flutter.theme_accent_v1"
private const val FlutterImportMarker = "flutter_import_v1"
private const val FlutterScannerImportMarker = "flutter_scanner_import_v1"
private const val FlutterScannerOverlayImportMarker = "flutter_scanner_overlay_import_v1"
private const val legacyStartupKey = "app_open_no_sales_on_launch"
private const val startupScreenKey = "app_startup_screen_id"
private const val startupMirrorKey = "app_startup_screen_mirrored_value"

/**
 * Each accent here has two colours. The ids blue, indigo, teal and graphite already exist in the
 * native list, so only the other seven are appended to mobileAccents, giving twenty entries.
 */
val flutterThemeAccents = listOf(
    SettingAccent("blue", "Синий", 0xFF2B54C7L, 0xFF5B7CF0L),
    SettingAccent("indigo", "Индиго", 0xFF4F46E5L, 0xFF8B84F5L),
    SettingAccent("sapphire", "Сапфир", 0xFF1E40AFL, 0xFF6091F0L),
    SettingAccent("teal", "Бирюза", 0xFF0E7C86L, 0xFF2BC4D4L),
    SettingAccent("emerald", "Изумруд", 0xFF0E8A5FL, 0xFF35C08AL),
    SettingAccent("pine", "Хвоя", 0xFF15803DL, 0xFF48C46EL),
    SettingAccent("graphite", "Графит", 0xFF48566AL, 0xFF9AA6B8L),
    SettingAccent("slate", "Сталь", 0xFF3E5266L, 0xFF7E93AAL),
    SettingAccent("plum", "Слива", 0xFF7E3AA3L, 0xFFB07BD6L),
    SettingAccent("amber", "Янтарь", 0xFFB45309L, 0xFFE8973AL),
    SettingAccent("ruby", "Рубин", 0xFFBE123CL, 0xFFF06A82L)
)

// Native accents first, then the Flutter accents whose id is not already present.
val mobileAccents = listOf(
    SettingAccent("blue", "Синий", 0xFF007AFFL),
    SettingAccent("indigo", "Индиго", 0xFF5856D6L),
    SettingAccent("purple", "Фиолетовый", 0xFFAF52DEL),
    SettingAccent("pink", "Розовый", 0xFFFF2D55L),
    SettingAccent("red", "Красный", 0xFFFF3B30L),
    SettingAccent("orange", "Оранжевый", 0xFFFF9500L),
    SettingAccent("yellow", "Жёлтый", 0xFFFFCC00L),
    SettingAccent("green", "Зелёный", 0xFF34C759L),
    SettingAccent("teal", "Бирюзовый", 0xFF30B0C7L),
    SettingAccent("cyan", "Голубой", 0xFF32ADE6L),
    SettingAccent("mint", "Мятный", 0xFF00C7BEL),
    SettingAccent("brown", "Коричневый", 0xFFA2845EL),
    SettingAccent("graphite", "Графит", 0xFF8E8E93L)
).let { base ->
    base + flutterThemeAccents.filter { candidate ->
        base.none { it.id == candidate.id }
    }
}

internal val legacyKeys = mapOf(
    "appearance_accent" to "theme_accent_v1",
    "text_scale" to "app_text_scale",
    "data_stock_days" to "app_stock_days_limit",
    "data_price_delta" to "app_smart_price_delta",
    "appearance_panel_opacity" to "app_panel_opacity",
    "scanner_mode" to "scanner_scan_mode",
    "scanner_overlay_opacity" to ScannerOverlaySetting,
    "scanner_duration" to "scanner_scan_duration"
)

/**
 * Each setting id maps to a list of candidate stored keys rather than a single key.
 */
internal val flutterAppearanceKeys = mapOf(
    "appearance_theme" to listOf("flutter.theme_mode_v1", "flutter.ds_appearance_theme"),
    "appearance_accent" to listOf(FlutterThemeAccentPreference, "flutter.ds_appearance_accent")
)

fun decodeFlutterValue(value: Any?): Any? {
    return if (value is String && value.startsWith(FlutterDoublePrefix)) {
        // Prefix followed by "1.5" gives 1.5, while prefix followed by non-numeric text gives
        // null, not the original string.
        value.removePrefix(FlutterDoublePrefix).toDoubleOrNull()
    } else {
        // Every non-string value, and any string without the prefix, passes through unchanged,
        // including null.
        value
    }
}

/**
 * The order of branches matters: an Int is stored as an int, but a Long or Double falls to the
 * Number branch and is stored as a float, so 5L becomes 5.0f. Null and unsupported types leave the
 * editor untouched.
 */
internal fun SharedPreferences.Editor.store(id: String, value: Any?): SharedPreferences.Editor = when (value) {
    is Boolean -> putBoolean(id, value)
    is Int -> putInt(id, value)
    is Number -> putFloat(id, value.toFloat())
    is String -> putString(id, value)
    else -> this
}

internal fun readCategory(item: JSONObject): MobileSettingsCategory {
    // Missing id, title, icon, colors or sections makes the getters throw JSONException. The icon
    // integer is turned into a Char code point.
    return MobileSettingsCategory(
        item.getString("id"),
        item.getString("title"),
        item.getInt("icon").toChar(),
        item.getJSONArray("colors").read { array, index -> array.getLong(index) },
        item.getJSONArray("sections").read { sectionsArray, sectionIndex ->
            val section = sectionsArray.getJSONObject(sectionIndex)
            MobileSettingsSection(
                section.stringOrNull("title"),
                section.stringOrNull("footer"),
                section.getJSONArray("items").read { itemsArray, itemIndex ->
                    readSetting(itemsArray.getJSONObject(itemIndex))
                }
            )
        }
    )
}

private fun readSetting(setting: JSONObject): MobileSetting {
    // An unknown type name makes valueOf throw. An absent or JSON null default becomes null. When
    // min, max and step are missing they default to 0.0, 1.0 and 1.0, and a missing unit yields an
    // empty string.
    return MobileSetting(
        setting.getString("id"),
        setting.getString("title"),
        setting.stringOrNull("subtitle"),
        SettingControl.valueOf(setting.getString("type")),
        setting.opt("default").takeUnless { it == null || it == JSONObject.NULL },
        setting.optJSONArray("options")?.read { optionsArray, optionIndex ->
            val option = optionsArray.getJSONObject(optionIndex)
            SettingOption(option.getString("id"), option.getString("label"))
        }.orEmpty(),
        setting.optDouble("min", 0.0),
        setting.optDouble("max", 1.0),
        setting.optDouble("step", 1.0),
        setting.optBoolean("integer"),
        setting.optString("unit"),
        setting.optBoolean("advanced"),
        setting.stringOrNull("action"),
        setting.stringOrNull("info")
    )
}

/**
 * An absent key and an empty string are both treated as null.
 */
private fun JSONObject.stringOrNull(key: String): String? = optString(key).takeIf { it.isNotEmpty() }

/**
 * Builds the list in array order by index, and an empty array gives an empty list.
 */
internal fun <T> JSONArray.read(item: (JSONArray, Int) -> T): List<T> = List(length()) { index -> item(this, index) }

/**
 * Only the exact values "dark" and "light" override the system setting. Any other value, or none,
 * follows the device theme.
 */
@Composable
fun artDarkTheme(): Boolean =
    when (LocalMobileSettings.current["appearance_theme"]) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
