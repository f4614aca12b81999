package com.bravilia.aa.nativeapp

/**
 * Maps a section's index in the list to the content type computed for that section.
 */
private class SectionContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items, or the list lookup throws.
        val key = items[index]
        return this.contentType(key)
    }
}
