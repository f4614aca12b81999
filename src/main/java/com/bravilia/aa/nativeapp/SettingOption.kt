package com.bravilia.aa.nativeapp

/** One choice of a dropdown or segmented setting: the stored id and the label shown. */
data class SettingOption(val id: String, val label: String)
