/*
 * Maps an index to a key by passing both the index and the item at that index to key.
 */
package com.bravilia.aa.nativeapp

internal class IndexedChoiceKey(private val key: (Any, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
