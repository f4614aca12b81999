/*
 * Adapts an item-based content-type function to list indices; an out-of-range index throws.
 */
package com.bravilia.aa.nativeapp

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
