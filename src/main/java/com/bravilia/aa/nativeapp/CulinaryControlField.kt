/*
 * Describes each culinary setting: its wire key, default, allowed decimals, inclusive range, and
 * the string resources for its label and unit. parse turns typed text into a value inside those
 * limits. The two helpers give a field's range as an IntRange and a test tag built from its key.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import java.math.BigDecimal

/**
 * One value of the culinary settings (`culinary/settings` config): its wire key, the default used
 * when the server leaves it out, how many decimals it takes and its allowed range.
 */
enum class CulinaryControlField(
    val key: String,
    val default: Number?,
    val decimals: Int,
    internal val minimum: Int,
    internal val maximum: Int,
    @param:StringRes val label: Int,
    @param:StringRes val unit: Int,
) {
    /**
     * A percent from 0 to 100 with no decimals. Minimum and threshold take two decimals up to
     * 1000.
     */
    Carry("carry_percent", 100, 0, 0, 100, R.string.culinary_field_carry, R.string.culinary_unit_percent),
    Minimum("minimum_kg", BigDecimal.ONE, 2, 0, 1_000, R.string.culinary_field_minimum, R.string.culinary_unit_kg),
    Threshold("threshold_kg", BigDecimal.ZERO, 2, 0, 1_000, R.string.culinary_field_threshold, R.string.culinary_unit_kg),
    /**
     * History days and the reminder interval start at 1, unlike the other counts, which allow 0.
     */
    HistoryDays("dish_history_days", 3, 0, 1, 30, R.string.culinary_field_history_days, R.string.culinary_unit_days),
    CaptureBefore("capture_before_minutes", 20, 0, 0, 1_440, R.string.culinary_admin_window_starts, R.string.culinary_unit_minutes),
    CaptureAfter("capture_after_minutes", 60, 0, 0, 1_440, R.string.culinary_admin_window_ends, R.string.culinary_unit_minutes),
    CalculationPause("calculation_pause_minutes", 0, 0, 0, 1_440, R.string.culinary_field_calculation_pause, R.string.culinary_unit_minutes),
    ReminderDuration("reminder_duration_minutes", 30, 0, 0, 1_440, R.string.culinary_field_reminder_duration, R.string.culinary_unit_minutes),
    ReminderInterval("reminder_interval_minutes", 2, 0, 1, 120, R.string.culinary_field_reminder_interval, R.string.culinary_unit_minutes),
    ReminderBefore("reminder_before_minutes", 0, 0, 0, 1_440, R.string.culinary_field_reminder_before, R.string.culinary_unit_minutes),
    ShipmentLockBefore("shipment_lock_before_minutes", 0, 0, 0, 1_440, R.string.culinary_field_shipment_lock, R.string.culinary_unit_minutes),

    // Checkpoint clocks: keys are the slot wire plus _hour/_minute, as the sync policy reads them;
    // defaults are CulinarySlot's times.
    Morning("morning_hour", 9, 0, 0, 23, R.string.culinary_field_morning, R.string.culinary_unit_hours),
    /**
     * All five minute fields share one label resource.
     */
    MorningMinute("morning_minute", 0, 0, 0, 59, R.string.culinary_field_minute, R.string.culinary_unit_minutes),
    Noon("noon_hour", 12, 0, 0, 23, R.string.culinary_field_noon, R.string.culinary_unit_hours),
    NoonMinute("noon_minute", 0, 0, 0, 59, R.string.culinary_field_minute, R.string.culinary_unit_minutes),
    Afternoon("afternoon_hour", 14, 0, 0, 23, R.string.culinary_field_afternoon, R.string.culinary_unit_hours),
    AfternoonMinute("afternoon_minute", 0, 0, 0, 59, R.string.culinary_field_minute, R.string.culinary_unit_minutes),
    Evening("evening_hour", 17, 0, 0, 23, R.string.culinary_field_evening, R.string.culinary_unit_hours),
    EveningMinute("evening_minute", 0, 0, 0, 59, R.string.culinary_field_minute, R.string.culinary_unit_minutes),
    Late("late_hour", 20, 0, 0, 23, R.string.culinary_field_late, R.string.culinary_unit_hours),
    LateMinute("late_minute", 0, 0, 0, 59, R.string.culinary_field_minute, R.string.culinary_unit_minutes),
    ;

    /**
     * The typed text as a number within the field's range and decimals, or null. A comma counts as
     * the decimal point.
     */
    fun parse(text: String): BigDecimal? {
        // For Minimum (2 decimals), "1,50" becomes 1.50 and passes, "1,255" later fails on scale,
        // and "abc" gives null here.
        val value = text.trim().replace(',', '.').toBigDecimalOrNull() ?: return null
        // Stripping zeros lets integer fields accept "2.0" and "100" (scale −2). The returned
        // value keeps its typed scale, so "2.0" comes back as 2.0.
        if (value.stripTrailingZeros().scale() > decimals) return null
        // Both ends are inclusive, so Carry accepts 0 and 100 but not 101.
        return value.takeIf { it >= BigDecimal(minimum) && it <= BigDecimal(maximum) }
    }
}

internal fun culinaryControlBounds(field: CulinaryControlField): IntRange = field.minimum..field.maximum

/**
 * For example, Carry gives "culinary_control_carry_percent".
 */
internal fun culinaryControlTestTag(field: CulinaryControlField): String = "culinary_control_${field.key}"
