/*
 * Groups settings sections under one category; items lists every section's settings in section
 * order and is rebuilt on each read.
 */
package com.bravilia.aa.nativeapp

data class MobileSettingsCategory(
    val id: String, val title: String, val icon: Char, val colors: List<Long>, val sections: List<MobileSettingsSection>,
) {
    val items: List<MobileSetting> get() = sections.flatMap(MobileSettingsSection::items)
}
