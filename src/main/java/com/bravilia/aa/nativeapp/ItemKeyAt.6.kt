/*
 * Adapts an item key function to list indices; an out-of-range index throws.
 */
package com.bravilia.aa.nativeapp

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
