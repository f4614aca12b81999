/*
 * Describes one configurable setting and turns any stored value into the form its control type
 * accepts, returning null when the value does not fit.
 */
package com.bravilia.aa.nativeapp

import kotlin.math.roundToInt

data class MobileSetting(
    val id: String, val title: String, val subtitle: String?, val type: SettingControl,
    val default: Any?, val options: List<SettingOption>, val minimum: Double,
    val maximum: Double, val step: Double, val integer: Boolean,
    val unit: String, val advanced: Boolean, val action: String?, val info: String?
) {
    fun validated(value: Any?): Any? = when (type) {
        SettingControl.toggle -> value as? Boolean
        // Non-finite numbers become null; finite ones are clamped, so with minimum 0, maximum 10
        // and integer set, 12.6 becomes 10 and 3.5 rounds to 4.
        SettingControl.slider, SettingControl.stepper -> (value as? Number)?.toDouble()
            ?.takeIf(Double::isFinite)?.coerceIn(minimum, maximum)?.let { if (integer) it.roundToInt() else it }
        SettingControl.dropdown, SettingControl.segmented -> value.takeIf { item -> options.any { it.id == item } }
        // Colors are checked against the mobileAccents ids, not this setting's own options.
        SettingControl.color -> value.takeIf { item -> mobileAccents.any { it.id == item } }
        SettingControl.text -> value as? String
        SettingControl.action, SettingControl.info -> null
    }
}
