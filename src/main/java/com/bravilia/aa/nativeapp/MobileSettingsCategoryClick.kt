package com.bravilia.aa.nativeapp

/**
 * Selects the clicked category by its id.
 */
private class MobileSettingsCategoryClick(private val select: (String) -> Unit, private val category: MobileSettingsCategory) : () -> Unit {
    override fun invoke() {
        // Only the id is passed on, never the whole category object.
        select(category.id)
    }
}
