/*
 * Converts culinary control settings between form input, JSON payloads and permissions. Each
 * control field maps to the permission guarding it, and writableControlConfig uses that mapping to
 * trim a config to what a CulinaryAccess may change. culinaryControlConfig parses and validates
 * input, returning null on any invalid value. The remaining helpers format clock times, build the
 * assortment payload and read server fields, throwing on invalid data.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * A set, so fields sharing a section add that section once.
 */
internal val culinarySettingsSections = CulinaryControlField.entries.mapTo(mutableSetOf()) { it.section } +
    RolePermission.canEditCulinaryAssortment

/**
 * Puts the manage and assortment rights first and shipment last, with the other sections between
 * them in set order.
 */
internal val culinaryAccessRights = listOf(RolePermission.canManageCulinarySettings, RolePermission.canEditCulinaryAssortment) +
    culinarySettingsSections.filter { it != RolePermission.canEditCulinaryAssortment } + RolePermission.canEditCulinaryShipment

internal val CulinaryControlField.section: RolePermission
    get() = when (this) {
        CulinaryControlField.CaptureBefore, CulinaryControlField.CaptureAfter -> RolePermission.canEditCulinaryCaptureWindows
        CulinaryControlField.CalculationPause -> RolePermission.canEditCulinaryCalculationPause
        CulinaryControlField.ReminderDuration, CulinaryControlField.ReminderInterval, CulinaryControlField.ReminderBefore ->
            RolePermission.canEditCulinaryReminders

        CulinaryControlField.ShipmentLockBefore -> RolePermission.canEditCulinaryShipmentLock
        CulinaryControlField.Carry, CulinaryControlField.Minimum, CulinaryControlField.Threshold -> RolePermission.canEditCulinaryShipmentCalculation
        CulinaryControlField.HistoryDays -> RolePermission.canEditCulinaryDisplay
        else -> RolePermission.canEditCulinaryCheckpointTimes
    }

/**
 * Copies only the keys whose section canEdit allows, so without manageSettings the result is
 * empty.
 */
internal fun CulinaryAccess.writableControlConfig(config: JSONObject): JSONObject = JSONObject().also { result ->
    CulinaryControlField.entries.forEach { if (canEdit(it.section) && config.has(it.key)) result.put(it.key, config[it.key]) }
    if (canEdit(RolePermission.canEditCulinaryCaptureWindows) && config.has("capture_windows")) {
        result.put("capture_windows", config["capture_windows"])
    }
    if (canEdit(RolePermission.canEditCulinaryShipmentCalculation)) {
        result.put("show_means_to_users", config["show_means_to_users"])
    }
}

internal fun culinaryControlConfig(
    input: Map<CulinaryControlField, String>,
    showMeans: Boolean,
    forSave: Boolean = true,
    customSchedule: Boolean = true,
    stockPoints: Set<CulinaryControlPoint> = CulinaryControlPoint.stockDefaults,
    captureWindows: Map<CulinaryCaptureType, CulinaryCaptureWindow> = emptyMap(),
): JSONObject? {
    val config = JSONObject().put("show_means_to_users", showMeans)
    val clockKeys = CulinaryControlPoint.entries.flatMap { listOf(it.hour, it.minute) } -
        setOf(CulinaryControlField.Morning, CulinaryControlField.Afternoon)
    CulinaryControlField.entries.forEach { field ->
        if (!customSchedule && field in clockKeys) return@forEach
        // Missing input falls back to the field default as text. Any value that fails to parse
        // aborts the whole config.
        val value = field.parse(input[field] ?: field.default?.toString().orEmpty()) ?: return null
        // Whole-number fields are stored as Int. Others become plain decimal text, so 2.50 is
        // stored as "2.5".
        config.put(field.key, if (field.decimals == 0) value.toInt() else value.stripTrailingZeros().toPlainString())
    }
    // A fixed schedule skips the clockKeys fields and only needs morning_hour before
    // afternoon_hour.
    if (!customSchedule) return if (config.getInt("morning_hour") < config.getInt("afternoon_hour")) config else null
    // Minutes since midnight, for example 07:30 becomes 450.
    val minutes = CulinaryControlPoint.entries.associateWith { config.getInt(it.hour.key) * 60 + config.getInt(it.minute.key) }
    // Needs exactly two stock points and no two points sharing a time.
    if (stockPoints.size != 2 || minutes.values.distinct().size != CulinaryControlPoint.entries.size) return null
    if (forSave) {
        // Redistributes the sorted times of the matching group onto the given points in order.
        fun assign(points: List<CulinaryControlPoint>, inMorning: Boolean) {
            val available = minutes.filterKeys { (it in stockPoints) == inMorning }.values.sorted()
            points.zip(available).forEach { (point, value) ->
                config.put(point.hour.key, value / 60).put(point.minute.key, value % 60)
            }
        }
        // For example, with stockPoints {Noon, Evening} at 12:00 and 18:00, Morning becomes 12:00
        // and Afternoon 18:00, and the other times fill Noon, Evening and Late in ascending order.
        assign(listOf(CulinaryControlPoint.Morning, CulinaryControlPoint.Afternoon), true)
        assign(listOf(CulinaryControlPoint.Noon, CulinaryControlPoint.Evening, CulinaryControlPoint.Late), false)
    } else {
        // Without forSave the times stay as entered, and Morning must come before Afternoon.
        if (minutes.getValue(CulinaryControlPoint.Morning) >= minutes.getValue(CulinaryControlPoint.Afternoon)) return null
    }
    if (captureWindows.isNotEmpty()) {
        val windows = JSONObject()
        // Every capture type needs a window, otherwise the whole config is null.
        CulinaryCaptureType.entries.forEach { type ->
            windows.put(type.key, captureWindows[type]?.wire() ?: return null)
        }
        config.put("capture_windows", windows)
    }
    return config
}

/**
 * floorMod wraps into one day, so -30 gives "23:30" and 1500 gives "01:00".
 */
internal fun culinaryControlClock(minutes: Int): String =
    "%02d:%02d".format(Locale.ROOT, Math.floorMod(minutes, 24 * 60) / 60, Math.floorMod(minutes, 24 * 60) % 60)

internal fun culinaryAssortmentPayload(board: CulinaryAssortmentBoard, selected: Set<String>): JSONObject? {
    // Allows 1 to 500 selections, all of which must be dishes on the board. Sorting gives a stable
    // order.
    if (selected.size !in 1..500 || !board.dishes.map { it.id }.toSet().containsAll(selected)) return null
    return JSONObject().put("version", board.version).put("products", JSONArray(selected.sorted()))
}

/**
 * Integral numbers pass, but a double such as 3.0 prints as "3.0" and fails toLongOrNull, and a
 * string version is not a Number, so both throw.
 */
internal fun JSONObject.adminVersion(minimum: Long): Long = opt("version").let { raw ->
    // Accepts only whole numeric versions from minimum up to, but excluding, Long.MAX_VALUE.
    (raw as? Number)?.toString()?.toLongOrNull()?.takeIf { it >= minimum && it < Long.MAX_VALUE } ?: invalidCulinaryAdministration()
}

/**
 * Returns null when culinaryText yields none, and throws when shiftedCulinaryDay cannot read the
 * date.
 */
internal fun JSONObject.adminDate(): String? = culinaryText("effective_from")?.also {
    if (shiftedCulinaryDay(it, 0) == null) invalidCulinaryAdministration()
}

/**
 * Every validation failure surfaces as AuthFailure.InvalidResponse.
 */
internal fun invalidCulinaryAdministration(): Nothing = throw AuthException(AuthFailure.InvalidResponse)
