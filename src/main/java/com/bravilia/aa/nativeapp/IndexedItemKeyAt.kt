/*
 * Adapts an (index, item) key function into a lookup that takes only a list index.
 */
package com.bravilia.aa.nativeapp

private class IndexedItemKeyAt<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
