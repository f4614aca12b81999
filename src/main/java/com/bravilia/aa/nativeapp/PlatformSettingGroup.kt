/*
 * Bundles an ordered list of setting fields under one id and label.
 */
package com.bravilia.aa.nativeapp

data class PlatformSettingGroup(
    val id: String,
    val label: String,
    val fields: List<PlatformSettingField>,
)
