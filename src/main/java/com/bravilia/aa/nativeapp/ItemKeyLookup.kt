/*
 * Turns a key function on items into one on indexes by applying it to items[index].
 */
package com.bravilia.aa.nativeapp

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
