/*
 * Maps a list index to the key of the item at that index.
 */
package com.bravilia.aa.nativeapp

class EditorItemKeys(
    private val key: (StorefrontItem) -> Any,
    private val items: List<StorefrontItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
