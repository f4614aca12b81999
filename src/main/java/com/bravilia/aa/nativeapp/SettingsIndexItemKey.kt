package com.bravilia.aa.nativeapp

/**
 * Maps a category's index in the list to the key computed for that category.
 */
private class SettingsIndexItemKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items, or the list lookup throws.
        val key = items[index]
        return this.key(key)
    }
}
