/*
 * Maps a list index to its item's key by applying key to items[i].
 */
package com.bravilia.aa.nativeapp

private class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
