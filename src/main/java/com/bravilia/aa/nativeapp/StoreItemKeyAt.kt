/*
 * Maps a list index to the key of the store snapshot at that index.
 */
package com.bravilia.aa.nativeapp

private class StoreItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<StoreSnapshot>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
