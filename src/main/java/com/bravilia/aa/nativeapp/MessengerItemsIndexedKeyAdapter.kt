/*
 * Adapts a key function that takes both index and item into one that takes only the index.
 */
package com.bravilia.aa.nativeapp

class MessengerItemsIndexedKeyAdapter(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Looks up items[index], so an out-of-range index throws before key runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
