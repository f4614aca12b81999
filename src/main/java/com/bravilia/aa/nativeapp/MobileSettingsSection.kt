/*
 * Holds one titled group of mobile settings with an optional footer.
 */
package com.bravilia.aa.nativeapp

data class MobileSettingsSection(
    val title: String?,
    val footer: String?,
    val items: List<MobileSetting>,
)
