package com.bravilia.aa.nativeapp

/**
 * Default content type for the category list: null for every item.
 */
private object SettingsIndexNullKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all categories under one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
