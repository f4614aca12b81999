package com.bravilia.aa.nativeapp

/**
 * Without an explicit darkColor, the accent uses the same color in both themes.
 */
data class SettingAccent(
    val id: String,
    val label: String,
    val color: Long,
    val darkColor: Long = color,
)
