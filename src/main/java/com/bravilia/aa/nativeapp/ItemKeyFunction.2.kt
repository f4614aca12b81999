/*
 * Adapts an index-and-item key function into an index-only lookup over items.
 */
package com.bravilia.aa.nativeapp

private class ItemKeyFunction<T>(
    private val key: (index: Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
