/*
 * Index-based key function that always yields null for any valid index.
 */
package com.bravilia.aa.nativeapp

class MessengerItemsIndexedNullKey(private val items: List<Any>) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        // The item is read only so that an out-of-range index still throws, just as the other
        // adapters do.
        items[index]
        return null
    }
}
