/*
 * Gives a null key for every in-range index; an out-of-range index throws from the items lookup.
 */
package com.bravilia.aa.nativeapp

internal class IndexedChoiceNoKey(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        val it = items[i]
        return null
    }
}
