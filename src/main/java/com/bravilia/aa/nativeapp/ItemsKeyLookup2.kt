/*
 * Maps a list index to a key by passing the item at that index to key.
 */
package com.bravilia.aa.nativeapp

private class ItemsKeyLookup2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
