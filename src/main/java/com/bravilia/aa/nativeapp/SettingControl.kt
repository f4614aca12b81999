package com.bravilia.aa.nativeapp

/**
 * Constant names are lowercase, so name returns them as written, e.g. "slider".
 */
enum class SettingControl { toggle, slider, stepper, segmented, dropdown, color, text, action, info }
