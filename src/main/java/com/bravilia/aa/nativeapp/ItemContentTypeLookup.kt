/*
 * Turns a content-type function on items into one on indexes by applying it to items[index].
 */
package com.bravilia.aa.nativeapp

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
