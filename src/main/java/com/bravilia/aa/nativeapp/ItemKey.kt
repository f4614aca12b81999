/*
 * Maps a list index to the key of the item there.
 */
package com.bravilia.aa.nativeapp

private class ItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
