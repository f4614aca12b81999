package com.bravilia.aa.nativeapp

/** Opens [category] from the settings index. */
internal class SettingsIndexAction(
    private val select: (MobileSettingsCategory) -> Unit,
    private val category: MobileSettingsCategory,
) : () -> Unit {
    override fun invoke() = select(category)
}
