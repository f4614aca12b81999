/*
 * Maps a list index to the report's key through the given function.
 */
package com.bravilia.aa.nativeapp

private class StorefrontKeyLookup(
    private val key: (StorefrontReport) -> Any,
    private val items: List<StorefrontReport>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
