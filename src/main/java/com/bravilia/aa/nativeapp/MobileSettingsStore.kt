/*
 * Loads a settings schema from a bundled JSON asset, keeps validated values in a native
 * SharedPreferences file and publishes them as a StateFlow map. Construction runs three steps in
 * order: a one-time import from the Flutter preferences file, then reconciliation of mirrored
 * appearance values, then a rebuild of the state. The order matters because refresh reads what the
 * first two wrote. update mirrors appearance strings into Flutter keys and records a
 * "_mirrored_value", so a later launch can tell whether Flutter changed the value. Startup screen,
 * call devices and panel position are read natively first, with Flutter keys as fallback.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class MobileSettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("native_mobile_settings", Context.MODE_PRIVATE)
    private val flutter = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    /**
     * Parsed once during construction; a missing asset or malformed JSON makes the constructor
     * throw.
     */
    private val schema = context.assets.open("mobile_settings_f9.json").bufferedReader().use { JSONObject(it.readText()) }

    val categories: List<MobileSettingsCategory> = schema.getJSONArray("categories").read { array, index -> readCategory(array.getJSONObject(index)) }
    /**
     * If two categories share an id, associateBy keeps the later one.
     */
    private val settings = categories.flatMap { it.items }.associateBy(MobileSetting::id)
    /**
     * Stays empty until refresh runs at the end of init.
     */
    private val state = MutableStateFlow<Map<String, Any>>(emptyMap())
    val values: StateFlow<Map<String, Any>> = state.asStateFlow()

    init {
        importFlutter(context)
        reconcileFlutterAppearance()
        refresh()
    }

    /**
     * Picks the native id unless the stored mirror still equals it while Flutter has an id, which
     * means Flutter changed it afterwards. Example: local "home", mirror "home", Flutter "notes"
     * gives "notes", and both local keys are rewritten. Local "notes" with mirror "home" keeps
     * "notes".
     */
    fun startupDestination(): MobileStartupDestination {
        val local = prefs.all
        val flutterValues = flutter.all
        val localValue = (local["app_startup_screen_id"] as? String)
            ?.takeIf(String::isNotEmpty)
        val flutterValue = (flutterValues["flutter.app_startup_screen_id"] as? String)
            ?.takeIf(String::isNotEmpty)
        val mirroredValue = local["app_startup_screen_mirrored_value"] as? String
        val flutterMirrorWasChanged = mirroredValue != null && mirroredValue == localValue &&
            flutterValue != null
        val source = if (flutterMirrorWasChanged) flutterValue else localValue ?: flutterValue
        if (source != null) {
            if (localValue != source) {
                prefs.edit()
                    .putString("app_startup_screen_id", source)
                    .apply {
                        if (flutterMirrorWasChanged || localValue == null) {
                            putString("app_startup_screen_mirrored_value", source)
                        }
                    }
                    .apply()
            }
            // A stored key that matches no entry falls back to Home.
            return MobileStartupDestination.entries
                .firstOrNull { it.storageKey == source } ?: MobileStartupDestination.Home
        }
        // The legacy boolean is consulted only when neither store has a startup id; the native
        // value wins over Flutter's.
        val value = local["app_open_no_sales_on_launch"] as? Boolean
            ?: flutterValues["flutter.app_open_no_sales_on_launch"] as? Boolean
        if (value != true) return MobileStartupDestination.Home

        val destination = MobileStartupDestination.NoSales
        // Persisting NoSales natively means the next call takes the id path above; nothing is
        // written to Flutter or the mirror.
        prefs.edit().putString("app_startup_screen_id", destination.storageKey).apply()
        return destination
    }

    /**
     * Writes the same id to both stores and sets the mirror, so the next startupDestination finds
     * them agreeing. Choosing Home also clears the legacy no-sales flag in both.
     */
    fun selectStartupDestination(destination: MobileStartupDestination) {
        val value = destination.storageKey
        flutter.edit()
            .putString("flutter.app_startup_screen_id", value)
            .apply {
                if (destination == MobileStartupDestination.Home) {
                    remove("flutter.app_open_no_sales_on_launch")
                }
            }
            .apply()
        prefs.edit()
            .putString("app_startup_screen_id", value)
            .putString("app_startup_screen_mirrored_value", value)
            .apply {
                if (destination == MobileStartupDestination.Home) {
                    remove("app_open_no_sales_on_launch")
                }
            }
            .apply()
    }

    /**
     * Unknown ids and values that validated rejects are dropped silently, with no write or state
     * change.
     */
    fun update(id: String, value: Any) {
        val setting = settings[id] ?: return
        val accepted = setting.validated(value) ?: return
        val editor = prefs.edit()
        editor.store(id, accepted)
        flutterAppearanceKeys[id]?.let { keys ->
            if (accepted is String) {
                flutter.edit().apply {
                    keys.forEach { key ->
                        // Only mirror an accent that Flutter knows; otherwise drop its key.
                        if (key == "flutter.theme_accent_v1" &&
                            flutterThemeAccents.none { it.id == accepted }
                        ) {
                            remove(key)
                        } else {
                            putString(key, accepted)
                        }
                    }
                }.apply()
                // Records what was mirrored so reconcileFlutterAppearance can later detect a
                // Flutter-side change.
                editor.putString("${id}_mirrored_value", accepted)
            }
        }
        editor.apply()
        // Merges into the current map instead of re-reading prefs, so observers see the value
        // before apply() reaches disk.
        state.value = state.value + mapOf(id to accepted)
    }

    /**
     * Camera has no Flutter fallback here; its Flutter entry is parsed as an index by
     * flutterCallCameraIndex instead.
     */
    internal fun callDevice(kind: CallDeviceKind): String? =
        (prefs.all[kind.preference] as? String)
            ?: if (kind != CallDeviceKind.Camera) flutter.all["flutter.${kind.preference}"] as? String else null

    fun flutterCallCameraIndex(): Int? =
        (flutter.all["flutter.${CallDeviceKind.Camera.preference}"] as? String)?.toIntOrNull()

    /**
     * Saved natively only; Flutter keys are never written here.
     */
    internal fun saveCallDevice(kind: CallDeviceKind, id: String) {
        prefs.edit().putString(kind.preference, id).apply()
    }

    fun quickPanelPosition(): QuickPanelPosition? {
        val local = prefs.all["draggable_panel_position"] as? String
        val flutterValue = flutter.all["flutter.draggable_panel_position"] as? String
        // Only the first non-null encoded string is decoded. An undecodable native value skips the
        // Flutter string and goes straight to the legacy x/y keys.
        return QuickPanelPosition.decode(local ?: flutterValue) ?: QuickPanelPosition.legacy(
            decodeFlutterValue(flutter.all["flutter.draggable_panel_x"]),
            decodeFlutterValue(flutter.all["flutter.draggable_panel_y"]),
        )
    }

    fun saveQuickPanelPosition(position: QuickPanelPosition) {
        // Stored natively only, so the Flutter entries stay as they were.
        prefs.edit().putString("draggable_panel_position", position.encode()).apply()
    }

    /**
     * A null category resets every setting; an id that matches no category resets nothing but
     * still refreshes. Removing the values makes refresh fall back to defaults.
     */
    fun reset(category: String?) {
        val selected = categories.filter { category == null || it.id == category }.flatMap { it.items }
        val nativeEditor = prefs.edit()
        val flutterEditor = flutter.edit()
        selected.forEach { setting ->
            nativeEditor.remove(setting.id)
            flutterAppearanceKeys[setting.id]?.let { keys ->
                keys.forEach(flutterEditor::remove)
                // Dropping the mirror keeps reconcileFlutterAppearance from acting on this setting
                // until update mirrors it again.
                nativeEditor.remove("${setting.id}_mirrored_value")
            }
        }
        flutterEditor.apply()
        nativeEditor.apply()
        refresh()
    }

    /**
     * Applies to settings whose value was mirrored and not changed natively since. It adopts the
     * first valid Flutter value, or the default if none validates. Example: local and mirror
     * "dark", Flutter "light" makes both local keys "light".
     */
    private fun reconcileFlutterAppearance() {
        val local = prefs.all
        val flutterValues = flutter.all
        val editor = prefs.edit()
        flutterAppearanceKeys.forEach { (id, keys) ->
            val mirroredKey = "${id}_mirrored_value"
            val mirroredValue = local[mirroredKey] as? String ?: return@forEach
            // Skip settings whose native value changed after it was mirrored.
            if (local[id] != mirroredValue) return@forEach
            val setting = settings[id] ?: return@forEach
            val authoritative = keys
                .firstNotNullOfOrNull { setting.validated(flutterValues[it]) }
                ?: setting.default
            // Only String results are written, matching update, which mirrors only strings.
            if (authoritative is String && authoritative != mirroredValue) {
                editor.putString(id, authoritative)
                    .putString(mirroredKey, authoritative)
            }
        }
        editor.apply()
    }

    /**
     * Rebuilds the whole map from native prefs. Missing or invalid entries take the default, and
     * settings with a null default and no valid value are left out.
     */
    private fun refresh() {
        val local = prefs.all
        state.value = settings.values.mapNotNull { setting ->
            (setting.validated(local[setting.id]) ?: setting.default)?.let { setting.id to it }
        }.toMap()
    }

    /**
     * Three flags gate the import, so the scanner settings can be imported separately from the
     * general ones. Once all three are set, the import is skipped.
     */
    private fun importFlutter(context: Context) {
        val general = prefs.getBoolean("flutter_import_v1", false)
        val scanner = prefs.getBoolean("flutter_scanner_import_v1", false)
        val scannerOverlay = prefs.getBoolean("flutter_scanner_overlay_import_v1", false)
        if (general && scanner && scannerOverlay) return
        val flutter = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).all
        val editor = prefs.edit()
        settings.values.forEach { setting ->
            val alreadyImported = when (setting.id) {
                "scanner_duration" -> scanner
                "scanner_overlay_opacity" -> scannerOverlay
                else -> general
            }
            // Never overwrites a value that already exists natively.
            if (!alreadyImported && !prefs.contains(setting.id)) {
                val raw = legacyKeys[setting.id]?.let { flutter["flutter.$it"] }
                val dataStore = flutter["flutter.ds_${setting.id}"]
                val authoritative = flutterAppearanceKeys[setting.id]
                    ?.firstNotNullOfOrNull { setting.validated(flutter[it]) }
                // Precedence order: a valid appearance key, then the legacy key, then the "ds_"
                // key.
                val value = authoritative ?: setting.validated(decodeFlutterValue(raw)) ?: setting.validated(decodeFlutterValue(dataStore))
                if (value != null) editor.store(setting.id, value)
            }
        }
        // All flags are set even when nothing was found, so the import runs at most once.
        editor.putBoolean("flutter_import_v1", true)
            .putBoolean("flutter_scanner_import_v1", true)
            .putBoolean("flutter_scanner_overlay_import_v1", true)
            .apply()
    }
}
