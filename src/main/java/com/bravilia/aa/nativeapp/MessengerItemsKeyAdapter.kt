/*
 * Turns an item-based key function into one that takes an index.
 */
package com.bravilia.aa.nativeapp

class MessengerItemsKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
