/*
 * Adapts a per-item key function to an index-based lookup over a list.
 */
package com.bravilia.aa.nativeapp

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
