/*
 * Maps a list index to the item's key through the given key function.
 */
package com.bravilia.aa.nativeapp

private class StorefrontItemKeyLookup(
    private val key: (StorefrontItem) -> Any,
    private val items: List<StorefrontItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
