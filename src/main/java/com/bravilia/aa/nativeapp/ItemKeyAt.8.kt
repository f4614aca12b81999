/*
 * Maps a list index to its item's key through the supplied key function.
 */
package com.bravilia.aa.nativeapp

private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
